/*
 * A Realm-stored user, built from a full JSON:API user, from the smaller form shown beside posts,
 * or as a placeholder holding only an id. The token is never taken from a payload; it is set only
 * through setToken. Friend, pending and source state are not fields. Each of those calls opens the
 * default Realm, finds the Connection whose user has this id and reads an unmanaged copy of it, so
 * the answer follows the stored connection and is false when there is none. Equality and hashing
 * use the id alone.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.entity.jsonapi.MiniUserJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.UserJsonApi;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A person of the platform. Friend and pending state come from the stored Connection with this
 * user; a ghost is a user without an account of their own, who can only be written to.
 */
public class User extends RealmObject {

    @PrimaryKey
    private long id;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String title;
    private String company;
    private String bio;
    @SerializedName("place_address")
    private String placeAddress;
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("picture_url")
    private String pictureUrl;
    private String email;
    private String uid;
    private String token;
    @SerializedName("is_ghost")
    private boolean isGhost;
    /**
     * Starts empty so that fromJsonApi can add converted accounts straight away. setAccounts
     * replaces this list rather than editing it.
     */
    private RealmList<Account> accounts = new RealmList<>();

    public User() {
    }

    public static User fromJsonApi(UserJsonApi jsonApi) {
        if (jsonApi == null) return null;
        User user = new User();
        user.id = JsonApiIds.idOf(jsonApi);
        user.firstName = jsonApi.getFirstName();
        user.lastName = jsonApi.getLastName();
        user.title = jsonApi.getTitle();
        user.company = jsonApi.getCompany();
        user.bio = jsonApi.getBio();
        user.placeAddress = jsonApi.getPlaceAddress();
        user.placeId = jsonApi.getPlaceId();
        user.pictureUrl = jsonApi.getPictureUrl();
        user.email = jsonApi.getEmail();
        user.uid = jsonApi.getUid();
        user.isGhost = jsonApi.isGhost();
        // Accounts are converted with Account.fromJsonApi and appended to the empty initial list.
        user.accounts.addAll(JsonApiIds.convert(jsonApi.getAccountJsonApiList(), Account::fromJsonApi));
        return user;
    }

    /**
     * A user known only by the few details shown beside a post or comment.
     */
    static User fromJsonApi(MiniUserJsonApi jsonApi) {
        // Only the id, names, title, company and picture are set. Bio, place, email, uid and token
        // stay null, the ghost flag stays false, and the accounts stay empty.
        if (jsonApi == null) return null;
        User user = new User();
        user.id = JsonApiIds.idOf(jsonApi);
        user.firstName = jsonApi.getFirstName();
        user.lastName = jsonApi.getLastName();
        user.title = jsonApi.getTitle();
        user.company = jsonApi.getCompany();
        user.pictureUrl = jsonApi.getPictureUrl();
        return user;
    }

    /**
     * A placeholder for a user that is not known here, with id -1.
     */
    public static User getUnknownUser() {
        // Every unknown user made here has id -1, so by equals they are all equal to one another.
        return getUnknownUser(-1L);
    }

    /**
     * A placeholder for a user that is not known here, carrying the given id.
     */
    public static User getUnknownUser(long userId) {
        User user = new User();
        user.setId(userId);
        return user;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space, leaving out a missing part; "" when both are missing.
     */
    public String getFullName() {
        // Each part is trimmed and kept only when something remains. " Ann " and null give "Ann";
        // null and "Lee" give "Lee" with no leading space; "Ann" and "Lee" give "Ann Lee".
        StringBuilder fullName = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) fullName.append(firstName.trim());
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (fullName.length() > 0) fullName.append(' ');
            fullName.append(lastName.trim());
        }
        return fullName.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public void setPlaceAddress(String placeAddress) {
        this.placeAddress = placeAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isGhost() {
        return isGhost;
    }

    public void setIsGhost(boolean isGhost) {
        this.isGhost = isGhost;
    }

    /**
     * A new list each call; changes reach the user through setAccounts.
     */
    public ArrayList<Account> getAccounts() {
        // A null field gives an empty list rather than null.
        return accounts == null ? new ArrayList<>() : new ArrayList<>(accounts);
    }

    public void setAccounts(List<Account> accounts) {
        // A fresh RealmList replaces the old one, and a null argument leaves the user with no
        // accounts rather than a null list.
        this.accounts = new RealmList<>();
        if (accounts != null) this.accounts.addAll(accounts);
    }

    /**
     * The same as setAccounts(List); its type matches getAccounts, so bean copies carry the
     * accounts over.
     */
    public void setAccounts(ArrayList<Account> accounts) {
        // The cast picks the List overload. Without it, the call would resolve to this method
        // again and recurse.
        setAccounts((List<Account>) accounts);
    }

    public boolean isFriend() {
        Connection connection = getConnection();
        // Returns false when no stored connection names this user, as do isPending and
        // isSourceMyself. Each of the three runs its own query.
        return connection != null && connection.isFriend();
    }

    public boolean isPending() {
        Connection connection = getConnection();
        return connection != null && connection.isPending();
    }

    public boolean isSourceMyself() {
        Connection connection = getConnection();
        return connection != null && connection.isSourceMyself();
    }

    private Connection getConnection() {
        // The Realm is closed when the block ends, so the connection is copied out with
        // copyFromRealm before returning. If several connections match user.id, the first one is
        // taken.
        try (Realm realm = Realm.getDefaultInstance()) {
            Connection connection = realm.where(Connection.class).equalTo("user.id", id).findFirst();
            return connection != null ? realm.copyFromRealm(connection) : null;
        }
    }

    /**
     * Users are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals.
        return Long.hashCode(id);
    }
}
