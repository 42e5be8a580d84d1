/*
 * View contract of the rating detail fragment; it adds nothing to the base.
 */
package com.zalviren.carbon.view.rating;

import com.zalviren.carbon.view.rating.base.BaseRatingDetailView;

public interface RatingDetailFragmentView extends BaseRatingDetailView {
}
