/*
 * Marks the agenda list that shows only the sessions in my agenda.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.my;

import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListView;

public interface MyAgendaListView extends BaseAgendaListView {
}
