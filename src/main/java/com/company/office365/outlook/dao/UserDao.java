package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.UserRow;

import java.util.Objects;

/**
 * DAO for user rows, with a get that goes through the session cache.
 */
public interface UserDao extends OutlookDao<UserRow> {

    /**
     * The session cache is checked at first for the row by user identifier
     * (id in table <b>ms_user</b>). If the row is not cached the value
     * from table <b>ms_user</b> will be returned and cached.
     *
     * @param userId user identifier
     * @return found row
     */
    default UserRow get(String userId) {
        // Only the id is set, so the vid used as the cache key is derived from the user id alone.
        final var userRow = new UserRow();
        userRow.setId(userId);
        var vid = userRow.toVid();
        final var cachedValue = getSessionFactory().peekCachedValue(vid);
        var value = (UserRow) cachedValue;
        // On a miss the database row is cached under the vid; if that lookup also yields null,
        // later calls query again.
        if (Objects.isNull(value)) {
            value = get(userRow);
            getSessionFactory().putCachedValue(vid, value);
        }
        return value;
    }
}
