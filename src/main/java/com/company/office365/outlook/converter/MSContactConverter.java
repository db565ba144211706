/*
 * Maps an EWS Contact item into the gateway Contact model; only the dto2row direction does work,
 * and row2dto throws CommonException.unsupported(). The dto2row converter reads each scalar field
 * through readValue with its own fallback (null, def() or an empty list). It then walks the phone,
 * email, physical-address and IM dictionaries over every value of their key enums, and copies
 * categories and an item-size extended property. getPhoneType turns each PhoneNumberKey into the
 * type string stored on Phone. The converter also calls load on the passed Contact, so one
 * conversion can issue requests to the Exchange service.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.gate.model.item.Address;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Phone;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey;
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.misc.MapiTypeConverter;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.CompleteName;
import microsoft.exchange.webservices.data.property.complex.EmailAddressDictionary;
import microsoft.exchange.webservices.data.property.complex.ExtendedProperty;
import microsoft.exchange.webservices.data.property.complex.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.property.complex.ImAddressDictionary;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.PhoneNumberDictionary;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressDictionary;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

import static com.company.office365.outlook.util.OutlookUtil.MAX_CONTACT_NAME_LENGTH;
import static com.company.office365.outlook.util.OutlookUtil.MAX_IMMUTABLE_ID_LENGTH;
import static com.company.office365.outlook.util.OutlookUtil.PID_TAG_ITEM_SIZE;
import static com.company.office365.outlook.util.OutlookUtil.PID_TAG_SEARCH_KEY;
import static com.company.office365.outlook.util.OutlookUtil.pidTagHex;
import static com.company.product.util.CommonUtils.readValue;
import static com.company.product.util.DatetimeUtils.def;
import static com.company.product.util.DatetimeUtils.getUtcDateTime;
import static com.company.product.util.StringUtils.correctValue;

/**
 * A stateless Spring singleton shared by every caller: it has no fields, and each convert call
 * builds a fresh target object.
 */
@Component
public class MSContactConverter extends AbstractConverter<Contact, com.company.office365.outlook.gate.model.item.Contact> {

    /**
     * The reverse direction, from the gateway model back to an EWS Contact, is not supported: the
     * returned converter throws on every call rather than returning null.
     */
    @Override
    protected Converter<com.company.office365.outlook.gate.model.item.Contact, Contact> row2dto() {
        return new Converter<com.company.office365.outlook.gate.model.item.Contact, Contact>() {
            @Override
            public Contact convert(com.company.office365.outlook.gate.model.item.Contact source) {
                throw CommonException.unsupported();
            }
        };
    }

    @Override
    protected Converter<Contact, com.company.office365.outlook.gate.model.item.Contact> dto2row() {
        // Fields are filled one after another, each from its own readValue call with its own
        // fallback, so one property the item does not hold does not decide the value of the
        // others.
        return new Converter<Contact, com.company.office365.outlook.gate.model.item.Contact>() {
            @Override
            public com.company.office365.outlook.gate.model.item.Contact convert(Contact msContact) {
                com.company.office365.outlook.gate.model.item.Contact contact = new com.company.office365.outlook.gate.model.item.Contact();

                // Both id and changeKey come from the same ItemId: the unique id here and the
                // change key further down.
                contact.setId(readValue(() -> msContact.getId().getUniqueId(), null));
                contact.setDisplayName(correctValue(
                        readValue(msContact::getDisplayName, null),
                        "", MAX_CONTACT_NAME_LENGTH));
                // The immutable id is read from the binary extended property PID_TAG_SEARCH_KEY.
                // tryGetValue writes into outParam, MapiTypeConverter renders that binary value as
                // a string, and correctValue then receives it with an empty-string argument and
                // MAX_IMMUTABLE_ID_LENGTH.
                contact.setImmutableId(correctValue(
                        readValue(() -> {
                            OutParam<Object> outParam = new OutParam<>();
                            msContact.getExtendedProperties()
                                    .tryGetValue(Object.class, new ExtendedPropertyDefinition(PID_TAG_SEARCH_KEY, MapiPropertyType.Binary), outParam);

                            return MapiTypeConverter.convertToString(MapiPropertyType.Binary, outParam.getParam());
                        }, null),
                        "", MAX_IMMUTABLE_ID_LENGTH));
                // Every date field follows the same path, Date to Timestamp to getUtcDateTime,
                // with def() as the readValue fallback; birthday and wedding anniversary below
                // repeat it.
                contact.setLastModifiedDateTime(readValue(() -> getUtcDateTime(
                        new Timestamp(msContact
                                .getLastModifiedTime()
                                .getTime())), def()));
                contact.setCreatedDateTime(readValue(() -> getUtcDateTime(
                        new Timestamp(msContact.getDateTimeCreated()
                                .getTime())), def()));
                contact.setChangeKey(readValue(() -> msContact.getId().getChangeKey(), null));
                // Phones always start as an empty list, so the result carries an empty list rather
                // than null when there are no numbers. Emails, IM addresses and categories are set
                // only when they are non-empty.
                contact.setPhones(new ArrayList<>());
                PhoneNumberDictionary phoneNumberDictionary = readValue(msContact::getPhoneNumbers, null);
                if (Objects.nonNull(phoneNumberDictionary)) {
                    // Every PhoneNumberKey is probed, and keys whose number is empty per
                    // StringUtils.isEmpty are skipped. For example, a contact with only a mobile
                    // number yields exactly one Phone of type "mobile", and list order follows the
                    // enum order.
                    for (PhoneNumberKey key : PhoneNumberKey.values()) {
                        String number = phoneNumberDictionary.getPhoneNumber(key);
                        if (!StringUtils.isEmpty(number)) {
                            Phone phone = new Phone();
                            phone.setType(getPhoneType(key));
                            phone.setNumber(number);

                            contact.getPhones().add(phone);
                        }
                    }
                }
                contact.setBirthday(readValue(() -> getUtcDateTime(
                        new Timestamp(msContact
                                .getBirthday()
                                .getTime())), def()));
                contact.setCompanyName(readValue(() -> msContact.getCompanyName(), null));
                contact.setDepartment(readValue(() -> msContact.getDepartment(), null));
                contact.setJobTitle(readValue(() -> msContact.getJobTitle(), null));
                contact.setNickName(readValue(() -> msContact.getNickName(), null));
                contact.setGivenName(readValue(() -> msContact.getGivenName(), null));
                contact.setMiddleName(readValue(() -> msContact.getMiddleName(), null));
                contact.setSpouseName(readValue(() -> msContact.getSpouseName(), null));
                contact.setAssistantName(readValue(() -> msContact.getAssistantName(), null));
                contact.setManager(readValue(() -> msContact.getManager(), null));
                contact.setOfficeLocation(readValue(() -> msContact.getOfficeLocation(), null));
                contact.setNotes(readValue(() -> msContact.getNotes(), null));
                contact.setProfession(readValue(() -> msContact.getProfession(), null));
                contact.setSurname(readValue(() -> msContact.getSurname(), null));
                contact.setWeddingAnniversary(readValue(() -> getUtcDateTime(
                        new Timestamp(msContact
                                .getWeddingAnniversary()
                                .getTime())), def()));
                contact.setBusinessHomePage(readValue(() -> msContact.getBusinessHomePage(), null));
                contact.setFileAs(readValue(() -> msContact.getFileAs(), null));
                contact.setGeneration(readValue(() -> msContact.getGeneration(), null));
                // Title, suffix and the yomi names live on CompleteName, not on Contact, so they
                // are read only when that object is present; otherwise those four fields are never
                // set.
                CompleteName completeName = readValue(() -> msContact.getCompleteName(), null);
                if (Objects.nonNull(completeName)) {
                    contact.setTitle(readValue(() -> completeName.getTitle(), null));
                    contact.setSuffix(readValue(() -> completeName.getSuffix(), null));
                    contact.setYomiGivenName(readValue(() -> completeName.getYomiGivenName(), null));
                    contact.setYomiSurname(readValue(() -> completeName.getYomiSurname(), null));
                }
                // The body text becomes personalNotes. Any exception from getStringFromMessageBody
                // is swallowed and leaves personalNotes unset, without stopping the rest of the
                // conversion.
                MessageBody body = readValue(() -> msContact.getBody(), null);
                if (Objects.nonNull(body)) {
                    try {
                        contact.setPersonalNotes(MessageBody.getStringFromMessageBody(body));
                    } catch (Exception ignored) {
                    }
                }
                try {
                    ExtendedPropertyDefinition personalWebPageProp =
                            new ExtendedPropertyDefinition(0x3A50, MapiPropertyType.String);

                    ExtendedPropertyDefinition pronunciationCompanyNameProp =
                            new ExtendedPropertyDefinition(0x3A16, MapiPropertyType.String);


                    // Both load calls go to the service: first with FirstClassProperties plus
                    // personalWebPageProp, then with FirstClassProperties alone. Any exception
                    // anywhere in this try block is caught and ignored, so the conversion carries
                    // on to the email addresses.
                    msContact.load(new PropertySet(BasePropertySet.FirstClassProperties, personalWebPageProp));
                    msContact.load(PropertySet.getPropertySetFromBasePropertySet(BasePropertySet.FirstClassProperties));


                    ExtendedPropertyCollection collection = msContact.getExtendedProperties();
                    List<ExtendedProperty> items = collection.getItems();
                    for (ExtendedProperty extendedProperty : items) {
                        if (extendedProperty.getPropertyDefinition().equals(personalWebPageProp)) {
                            extendedProperty.getValue().toString();
                        } else if (extendedProperty.getPropertyDefinition().equals(pronunciationCompanyNameProp)) {
                            extendedProperty.getValue().toString();
                        }
                    }
                } catch (Exception exception) {

                }

                // Email keys are probed one at a time. A NullPointerException from getEmailAddress
                // is caught and treated as no address for that key. Each address found is named
                // after its key's enum name and stored with its address string.
                EmailAddressDictionary emailAddressesDictionary = readValue(msContact::getEmailAddresses, null);
                List<EmailAddress> emailAddresses = new ArrayList<>();
                if (Objects.nonNull(emailAddressesDictionary)) {
                    for (EmailAddressKey key : EmailAddressKey.values()) {
                        microsoft.exchange.webservices.data.property.complex.EmailAddress emailAddress = null;
                        try {
                            emailAddress = emailAddressesDictionary.getEmailAddress(key);
                        } catch (NullPointerException exception) {

                        }
                        if (!Objects.isNull(emailAddress)) {
                            EmailAddress emailAddressContact = new EmailAddress();
                            emailAddressContact.setName(key.name());
                            emailAddressContact.setAddress(emailAddress.getAddress());
                            emailAddresses.add(emailAddressContact);
                        }
                    }
                    // An empty result leaves emailAddresses untouched instead of setting an empty
                    // list, unlike phones.
                    if (!emailAddresses.isEmpty()) {
                        contact.setEmailAddresses(emailAddresses);
                    }
                }

                // Each physical address is copied field by field, and each field has its own null
                // fallback. The switch sends Home, Business and Other to their own setters, and
                // any other key's entry is built and then dropped.
                PhysicalAddressDictionary physicalAddressDictionary = readValue(msContact::getPhysicalAddresses, null);
                if (Objects.nonNull(physicalAddressDictionary)) {
                    for (PhysicalAddressKey key : PhysicalAddressKey.values()) {
                        PhysicalAddressEntry physicalAddress = physicalAddressDictionary.getPhysicalAddress(key);
                        if (!Objects.isNull(physicalAddress)) {
                            Address address = new Address();
                            address.setCity(readValue(() -> physicalAddress.getCity(), null));
                            address.setStreet(readValue(() -> physicalAddress.getStreet(), null));
                            address.setState(readValue(() -> physicalAddress.getState(), null));
                            address.setPostalCode(readValue(() -> physicalAddress.getPostalCode(), null));
                            address.setCountryOrRegion(readValue(() -> physicalAddress.getCountryOrRegion(), null));

                            switch (key) {
                                case Home:
                                    contact.setHomeAddress(address);
                                    break;
                                case Business:
                                    contact.setBusinessAddress(address);
                                    break;
                                case Other:
                                    contact.setOtherAddress(address);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Only the IM address strings are kept, in ImAddressKey order, so which key each
                // one came from is not carried into the model. A NullPointerException for a key
                // counts as no address.
                ImAddressDictionary imAddressesDictionary = readValue(msContact::getImAddresses, null);
                List<String> imAddresses = new ArrayList<>();
                if (Objects.nonNull(imAddressesDictionary)) {
                    for (ImAddressKey key : ImAddressKey.values()) {
                        String imAddress = null;
                        try {
                            imAddress = imAddressesDictionary.getImAddressKey(key);
                        } catch (NullPointerException exception) {
                            imAddress = null;
                        }
                        if (!Objects.isNull(imAddress)) {
                            imAddresses.add(imAddress);
                        }
                    }
                    if (!imAddresses.isEmpty()) {
                        contact.setImAddresses(imAddresses);
                    }
                }
                // Categories are copied by draining the StringList iterator, which keeps their
                // order; an empty list leaves categories unset.
                StringList categories = readValue(msContact::getCategories, null);
                if (Objects.nonNull(categories)) {
                    Iterator<String> iterator = categories.getIterator();
                    List<String> cats = new ArrayList<>();
                    while (iterator.hasNext()) {
                        cats.add(iterator.next());
                    }
                    if (!cats.isEmpty()) {
                        contact.setCategories(cats);
                    }
                }
                // The list holds one entry whose key is pidTagHex(PID_TAG_ITEM_SIZE) and whose
                // value is getSize(). The readValue fallback here is Collections.emptyList(),
                // which cannot be added to later.
                contact.setSingleValueExtendedProperties(readValue(() -> {
                    List<com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty> properties = new ArrayList<>();
                    // 0x0E08: message size tag
                    properties.add(new com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty(pidTagHex(PID_TAG_ITEM_SIZE), msContact.getSize()));
                    return properties;
                }, Collections.emptyList()));

                return contact;
            }

            // Maps each PhoneNumberKey to a type string, mostly a lowercase form of the key,
            // though some differ: for example CompanyMainPhone gives "organizationMain" and
            // TtyTddPhone gives "tty". Any key without a case, including any added to the enum
            // later, falls through to "other".
            private String getPhoneType(PhoneNumberKey key) {
                switch (key) {
                    case AssistantPhone:
                        return "assistant";
                    case BusinessPhone:
                        return "business";
                    case BusinessPhone2:
                        return "business2";
                    case Callback:
                        return "callback";
                    case CarPhone:
                        return "car";
                    case CompanyMainPhone:
                        return "organizationMain";
                    case HomeFax:
                        return "homeFax";
                    case BusinessFax:
                        return "businessFax";
                    case HomePhone:
                        return "home";
                    case HomePhone2:
                        return "home2";
                    case MobilePhone:
                        return "mobile";
                    case OtherFax:
                        return "otherFax";
                    case Pager:
                        return "pager";
                    case RadioPhone:
                        return "radio";
                    case Telex:
                        return "telex";
                    case TtyTddPhone:
                        return "tty";
                }
                return "other";
            }
        };
    }
}
