/*
 * Dagger subcomponent for the event landing screen and the toolbar fragments around it. It draws
 * bindings from EventLandingModule plus everything its parent graph exposes, and fills the @Inject
 * members of the eight fragments passed to its inject methods. It is also the parent of three
 * child subcomponents, for the follow-us list, agenda and group chat. Each child is built by a
 * factory method here from a module instance the caller supplies, and can use every binding this
 * subcomponent sees.
 */
package com.zalviren.carbon.dagger.controller.home.events.landing;

import com.zalviren.carbon.dagger.controller.home.events.agenda.AgendaModule;
import com.zalviren.carbon.dagger.controller.home.events.agenda.AgendaSubComponent;
import com.zalviren.carbon.dagger.controller.home.events.followus.FollowUsListModule;
import com.zalviren.carbon.dagger.controller.home.events.followus.FollowUsListSubComponent;
import com.zalviren.carbon.dagger.controller.home.events.groupchat.GroupChatModule;
import com.zalviren.carbon.dagger.controller.home.events.groupchat.GroupChatSubComponent;
import com.zalviren.carbon.view.home.pages.events.customcomponentlist.CustomListToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.followus.FollowUsToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.livestream.LiveStreamDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.map.MapToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.map.map_list.MapListToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.qr.QrItemToolbarFragment;

import dagger.Subcomponent;

@Subcomponent(modules = EventLandingModule.class)
public interface EventLandingSubComponent {

    /**
     * The caller must build and pass the module itself, and Dagger's generated method rejects a
     * null argument.
     */
    FollowUsListSubComponent createFollowUsListSubComponent(FollowUsListModule followUsListModule);

    AgendaSubComponent createAgendaSubComponent(AgendaModule agendaModule);

    GroupChatSubComponent createGroupChatSubComponent(GroupChatModule groupChatModule);

    /**
     * Dagger injects only the members declared on the parameter's static type, so a subclass of a
     * listed fragment needs its own inject method.
     */
    void inject(FollowUsToolbarFragment followUsToolbarFragment);

    void inject(EventLandingFragment eventLandingFragment);

    void inject(CustomListToolbarFragment customListToolbarFragment);

    void inject(CustomDetailToolbarFragment customDetailToolbarFragment);

    void inject(LiveStreamDetailToolbarFragment liveStreamDetailToolbarFragment);

    void inject(MapListToolbarFragment mapListToolbarFragment);

    void inject(MapToolbarFragment mapToolbarFragment);

    void inject(QrItemToolbarFragment qrItemToolbarFragment);
}
