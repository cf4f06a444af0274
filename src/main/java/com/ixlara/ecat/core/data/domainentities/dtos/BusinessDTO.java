/*
 * Flattens a Business into plain fields and rebuilds one from them. Both fromEntity overloads
 * route to copyFrom, and both toEntity methods route to createBusiness, so each direction has a
 * single body. The type and the public flag become integer codes, and empty serialized params
 * become null. The linked menu, icon image and background image are kept only as guids, which
 * createBusiness resolves through EntityRepository.findOrCreateByGuid.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseBusiness;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import unnamed.AnnotationMatchers;
import unnamed.EntityRepository;

/**
 * The supertype is raw, so T erases to BaseEntity and the overrides below take and return
 * BaseEntity; the unchecked warnings this raises are suppressed.
 */
@SuppressWarnings("unchecked")
public class BusinessDTO extends BaseEntityDTO
{
    private String userGuid;
    private int type;
    @AnnotationMatchers.Exclude private String name;
    private String description;
    private String fancyName;
    private String country;
    private String state;
    private String county;
    private String city;
    private String postalCode;
    private String address;
    private double lat;
    private double lng;
    private String contactEmail;
    private String notifEmail;
    private String mainPhone;
    private String supportPhone;
    private String website;
    private String businessParamsSerialized;
    private int isPublic;
    private float rating;
    private String menuGuid;
    private String iconImageGuid;
    private String bgImageGuid;

    /**
     * createBusiness depends on this returning a Business, since it casts the result of
     * super.toEntity2().
     */
    @Override
    protected final BaseEntity createEntity(){ return new Business(); }

    /**
     * Any entity that is not a Business fails here with ClassCastException.
     */
    @Override
    public final void fromEntity(BaseEntity entity, boolean fullCopy)
    {
        copyFrom((Business) entity, fullCopy);
    }

    @Override
    public final void fromEntity(IEntity entity, boolean fullCopy)
    {
        copyFrom((Business) entity, fullCopy);
    }

    @Override
    public final BaseEntity toEntity2()
    {
        return createBusiness();
    }

    @Override
    public final IEntity toEntity()
    {
        return createBusiness();
    }

    /**
     * The base copy runs first to set the guid, timestamp and deleted flag, and fullCopy is passed
     * through to it.
     */
    public final void copyFrom(Business business, boolean fullCopy)
    {
        super.fromEntity(business, fullCopy);
        this.userGuid = business.userGuid;

        type = BaseBusiness.BusinessType.fromCodeValue(business.type).mCodeValue;

        this.name = business.name;
        this.description = business.description;
        this.fancyName = business.fancyName;
        this.country = business.country;
        this.state = business.state;
        this.county = business.county;
        this.city = business.city;
        this.postalCode = business.postalCode;
        this.address = business.address;

        this.lat = business.lat;
        this.lng = business.lng;

        this.contactEmail = business.contactEmail;
        this.notifEmail = business.notifEmail;
        this.mainPhone = business.mainPhone;
        this.supportPhone = business.supportPhone;
        this.website = business.website;

        // Both null and "" are stored as null, so the two cases cannot be told apart after a round
        // trip.
        this.businessParamsSerialized = TextUtils.isEmpty(business.businessParamsSerialized) ? null : business.businessParamsSerialized;

        isPublic = business.isPublic ? 1 : 0;

        this.rating = business.rating;

        BaseEntity menu = business.getMenu();
        // A missing menu or image is stored as a null guid rather than failing.
        menuGuid = menu == null ? null : menu.guid;

        BaseEntity iconImage = business.getIconImage();
        iconImageGuid = iconImage == null ? null : iconImage.guid;

        BaseEntity bgImage = business.getBgImage();
        bgImageGuid = bgImage == null ? null : bgImage.guid;
    }

    private Business createBusiness()
    {
        // super.toEntity2() calls createEntity() here, so the result is a new Business that
        // already holds the guid, created time and deleted flag.
        Business business = (Business) super.toEntity2();
        business.userGuid = userGuid;

        business.setType(BaseBusiness.BusinessType.fromCodeValue(type));

        business.name = name;
        business.description = description;
        business.fancyName = fancyName;
        business.country = country;
        business.state = state;
        business.county = county;
        business.city = city;
        business.postalCode = postalCode;
        business.address = address;

        business.lat = lat;
        business.lng = lng;

        business.contactEmail = contactEmail;
        business.notifEmail = notifEmail;
        business.mainPhone = mainPhone;
        business.supportPhone = supportPhone;
        business.website = website;

        // Clear the cached params before assigning the serialized form.
        String businessParamsSerialized = this.businessParamsSerialized;
        business.mBusinessParamsCached = null;
        business.businessParamsSerialized = businessParamsSerialized;

        business.isPublic = isPublic == 1;

        business.rating = rating;

        // Linked entities come back as whatever instances the repository finds or creates for each
        // guid, not as the objects that were copied in.
        business.setMenu(EntityRepository.findOrCreateByGuid(Menu.class, menuGuid));

        business.setIconImage(EntityRepository.findOrCreateByGuid(EntityImage.class, iconImageGuid));

        business.setBgImage(EntityRepository.findOrCreateByGuid(EntityImage.class, bgImageGuid));
        return business;
    }
}
