/*
 * Fills and submits the profile form. The builder sets the provider info and the form mode, and
 * both are also saved for recreation. In mode 1 the button reads "sign up", otherwise "save". On
 * click, saveUser gathers the text fields, the photo URL and the picked place into a new User. It
 * calls continueSignUp only in mode 1 with provider info present, and update in every other case.
 * fillUserInfo and setPhotoUrl take prefilled data. A place search result is handled here first,
 * and then every activity result goes on to the presenter.
 */
package com.zalviren.carbon.view.welcome.info

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.textfield.TextInputEditText
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.entity.ProviderInfo
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.view.splash.SplashScreenActivity
import com.drarerex.frame.provider.helper.PlacesHelper
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.widget.OnAsyncSetter

/**
 * The profile form. In form mode 1 it completes a sign-up with the provider's account, otherwise
 * it saves my edited profile.
 */
class UserInfoFragment : BaseToolbarFragment<UserInfoFragmentView, UserInfoFragmentPresenter>(),
    UserInfoFragmentView {

    /**
     * Provider account from the builder; saveUser signs up only in mode 1 and only when this is
     * set.
     */
    private var providerInfo: ProviderInfo? = null
    /**
     * 1 means sign-up; any other value, including the default 0, means editing the profile.
     */
    private var formMode: Int = 0
    /**
     * The last user given to fillUserInfo, or a user built to hold a picked place; saveUser takes
     * only its place fields from it.
     */
    private var filledUser: User? = null
    /**
     * URL of the photo shown; saveUser submits it as pictureUrl, and it stays null if no photo was
     * ever set.
     */
    private var photoUrl: String? = null

    override fun initLayoutId(): Int = R.layout.fragment_user_info

    override fun initPresenter(): UserInfoFragmentPresenter {
        val appComponent = CarbonApp.getInstance().appComponent
        // The presenter is constructed from app-component dependencies rather than injected.
        return UserInfoFragmentPresenterImpl(appComponent.sessionManager(), appComponent.userInteractor(),
            appComponent.linkedInAuthInteractor(), appComponent.carbonTelemetryListener())
    }

    override fun initBaseView(): UserInfoFragmentView = this

    override fun initToolbarTitle(): String = ResourceHelper.getString(R.string.profile_title)

    override fun onNavigationClick() {
        super.onNavigationClick()
        activityBackPress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.imageUserPhoto).setOnClickListener { choosePhoto() }
        view.findViewById<TextView>(R.id.textUserLocation).setOnClickListener {
            // Opens the full-screen place search and asks only for the ID and address; the result
            // comes back in onActivityResult under REQUEST_LOCATION.
            startActivityForResult(Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN,
                listOf(Place.Field.ID, Place.Field.ADDRESS)).build(requireContext()), REQUEST_LOCATION)
        }
        view.findViewById<Button>(R.id.btnUserInfo).apply {
            // formMode is read once, when the view is created, so it must be set before then; a
            // later change does not relabel the button.
            setText(if (formMode == 1) R.string.sign_up else R.string.save)
            setOnClickListener { saveUser() }
        }
    }

    private fun choosePhoto() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.change_photo)
            .setItems(arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_library),
                getString(R.string.retrieve_from, "Facebook"), getString(R.string.retrieve_from, "LinkedIn"))) { _, which ->
                when (which) {
                    // Indexes follow the item array: 0 is the camera, 1 the library, 2 Facebook,
                    // and 3 or any other index LinkedIn.
                    0 -> presenter.takePhoto()
                    1 -> presenter.chooseFromLibrary()
                    2 -> presenter.retrieveFromFacebook()
                    else -> presenter.retrieveFromLinkedIn()
                }
            }
            .show()
    }

    /**
     * Reads one edit text by its id; requireView throws if the view is gone, and an empty field
     * gives an empty string.
     */
    private fun textOf(id: Int): String = requireView().findViewById<TextInputEditText>(id).text.toString()

    private fun saveUser() {
        // A fresh User built from the form, so fields the form lacks, such as email, are not set
        // here; the place comes from filledUser, not from the location text.
        val newUser = User().apply {
            firstName = textOf(R.id.textInputFirstName)
            lastName = textOf(R.id.textInputLastName)
            title = textOf(R.id.textInputTitle)
            company = textOf(R.id.textInputCompany)
            bio = textOf(R.id.textInputBio)
            pictureUrl = photoUrl
            placeId = filledUser?.placeId
            placeAddress = filledUser?.placeAddress
        }
        // A local copy lets the smart cast to non-null work on the mutable field.
        val providerInfo = providerInfo
        // Mode 1 without provider info saves through update instead of signing up.
        if (formMode == 1 && providerInfo != null) {
            presenter.continueSignUp(newUser, providerInfo)
        } else {
            presenter.update(newUser)
        }
    }

    /**
     * A null user clears every text field and the location; the current photo stays when the user
     * has no picture URL.
     */
    override fun fillUserInfo(user: User?) {
        filledUser = user
        val view = requireView()
        view.findViewById<TextInputEditText>(R.id.textInputFirstName).setText(user?.firstName)
        view.findViewById<TextInputEditText>(R.id.textInputLastName).setText(user?.lastName)
        view.findViewById<TextInputEditText>(R.id.textInputTitle).setText(user?.title)
        view.findViewById<TextInputEditText>(R.id.textInputCompany).setText(user?.company)
        view.findViewById<TextInputEditText>(R.id.textInputBio).setText(user?.bio)
        user?.pictureUrl?.let { setPhotoUrl(it) }
        view.findViewById<TextView>(R.id.textUserLocation).text = user?.placeAddress
    }

    override fun setPhotoUrl(photoUrl: String) {
        // Stored for saveUser, then loaded into the photo view with Glide.
        this.photoUrl = photoUrl
        Glide.with(this).load(photoUrl).into(requireView().findViewById(R.id.imageUserPhoto))
    }

    override fun goToSplash() {
        SplashScreenActivity.Builder()
            .clearTask(true)
            .start(baseActivity)
    }

    override fun goBack() {
        activityBackPress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked place becomes the location saved with the profile
        val place = if (data != null) PlacesHelper.handleAutocompleteResult(requestCode, resultCode, data) else null
        // A null result leaves the stored place and the location text as they are.
        if (place != null) {
            // With no filled user yet, a blank User is created just to carry the place, since
            // saveUser reads the place fields from filledUser.
            filledUser = (filledUser ?: User()).apply {
                placeId = place.id
                placeAddress = place.address
            }
            requireView().findViewById<TextView>(R.id.textUserLocation).text = place.address
        }
        // Every result, a place or not, also goes on to the presenter.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /** PlacesHelper's request code of the place search. */
        private const val REQUEST_LOCATION = 2000
    }

    /** What the builder set comes back when the system recreates this screen. */
    override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
        // Restore goes through casts back to ProviderInfo and Int, so the saved values must keep
        // those types.
        add(VariableHolder(providerInfo, OnAsyncSetter { providerInfo = it as ProviderInfo }))
        add(VariableHolder(formMode, OnAsyncSetter { formMode = it as Int }))
    }

    /**
     * Carries the provider info and form mode into the fragment; the defaults, null and 0, mean
     * edit mode.
     */
    class Builder : CoreBuilder<Builder, UserInfoFragment>() {
        private var providerInfo: ProviderInfo? = null
        private var formMode: Int = 0

        fun providerInfo(providerInfo: ProviderInfo?) = apply { this.providerInfo = providerInfo }

        fun formMode(formMode: Int) = apply { this.formMode = formMode }

        /**
         * Both values are set right after the base build, before the fragment's view exists, so
         * onViewCreated sees the chosen mode.
         */
        override fun build(): UserInfoFragment = super.build().apply {
            this.providerInfo = this@Builder.providerInfo
            this.formMode = this@Builder.formMode
        }

        override fun initClass() = UserInfoFragment::class.java
    }
}
