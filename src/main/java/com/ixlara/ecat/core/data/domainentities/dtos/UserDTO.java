/*
 * Copies a User's account and contact fields into a transfer object and back. fromEntity casts to
 * User and fills every field, including the numeric id, credentials and status; toUser, also
 * reached through toEntity or toEntity2, writes them onto the entity returned by the base class's
 * toEntity2.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

public class UserDTO extends BaseEntityDTO {
    private int id;
    public String username;
    public String password;
    private String secretQuestion;
    private String secretAnswer;
    private String firstNames;
    private String lastNames;
    private String email;
    private String alternateEmail;
    private String phone;
    private String countryCode;
    private String country;
    private String address;
    /**
     * Written from getStatusEnum().ordinal() in copyFrom, so it holds a UserStatusEnum position.
     */
    private int status;
    private String referrer;

    /**
     * Both overloads cast to User; passing another entity type throws ClassCastException.
     */
    @Override
    public final void fromEntity(IEntity entity, boolean copyAllProperties) {
        copyFrom((User) entity, copyAllProperties);
    }

    @Override
    public final void fromEntity(BaseEntity entity, boolean copyAllProperties) {
        copyFrom((User) entity, copyAllProperties);
    }

    @Override
    protected final BaseEntity createEntity() {
        return new User();
    }

    @Override
    public final IEntity toEntity() {
        return toUser();
    }

    @Override
    public final BaseEntity toEntity2() {
        return toUser();
    }

    private void copyFrom(User user, boolean copyAllProperties) {
        super.fromEntity(user, copyAllProperties);
        this.id = user.id;
        this.username = user.username;
        this.password = user.password;
        this.secretQuestion = user.secretQuestion;
        this.secretAnswer = user.secretAnswer;
        this.firstNames = user.firstNames;
        this.lastNames = user.lastNames;
        this.email = user.email;
        this.alternateEmail = user.alternateEmail;
        this.countryCode = user.countryCode;
        this.country = user.country;
        this.address = user.address;
        this.phone = user.phone;
        this.status = user.getStatusEnum().ordinal();
        this.referrer = user.referrer;
    }

    /**
     * Unlike the private converters in the other DTOs here, this one is public, so callers get a
     * typed User without casting.
     */
    public final User toUser() {
        // The cast requires super.toEntity2() to return a User.
        User user = (User) super.toEntity2();
        user.id = this.id;
        user.username = this.username;
        user.password = this.password;
        user.secretQuestion = this.secretQuestion;
        user.secretAnswer = this.secretAnswer;
        user.firstNames = this.firstNames;
        user.lastNames = this.lastNames;
        user.email = this.email;
        user.alternateEmail = this.alternateEmail;
        user.countryCode = this.countryCode;
        user.country = this.country;
        user.address = this.address;
        user.phone = this.phone;
        // The stored number goes through UserStatusEnum.fromCode and is written back as that
        // constant's ordinal.
        user.status = User.UserStatusEnum.fromCode(this.status).ordinal();
        user.referrer = this.referrer;

        return user;
    }
}
