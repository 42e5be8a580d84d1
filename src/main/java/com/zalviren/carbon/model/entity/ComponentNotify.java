package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.realtime.RealTime;

/**
 * The realtime marker that tells the user about a change of a component.
 */
public class ComponentNotify extends RealTime {
}
