/*
 * Turns an identity response into one immutable snapshot holding the identity, the raw included
 * array, the consent, the usable use cases and the pincode code. fromResponse reads the identity's
 * relationships and hands each one to a finder, which scans the included array for the entity
 * matching that reference. The use case finder keeps CODE use cases listed on the identity. For
 * ACD it keeps only the use case linked from the guest product and stamps it with a hash built
 * from the product, language and location.
 */
package com.lanmezo.universal.agent;

import static com.lanmezo.universal.api.JsonApi.JsonApiDocument.dataOf;

import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.JsonApi.ResourceIdentifier;

import java.util.ArrayList;
import java.util.List;

class AgentContext {
    final Identity identity;
    final JsonApi.Entity[] included;
    final AgentConsent consent;
    final List<Usecase> usecases;
    final Code code;

    private AgentContext(Identity identity, JsonApi.Entity[] included, AgentConsent consent, List<Usecase> usecases, Code code) {
        this.identity = identity;
        this.included = included;
        this.consent = consent;
        this.usecases = usecases;
        this.code = code;
    }

    /**
     * Returns null when no identity can be read from the response, so callers must handle null
     * rather than expect an empty context.
     */
    static AgentContext fromResponse(JsonApi.JsonApiDocument<Identity> response) {
        final Identity identity = dataOf(response);
        if (response == null || identity == null) {
            return null;
        }
        final Identity.IdentityRelationships identityRelationships = identity.relationships;
        final JsonApi.Entity[] included = response.getIncluded();
        // With no relationships or no included entities nothing can be resolved. Consent, use
        // cases and code then stay null, while identity and included are still kept.
        if (identityRelationships == null || included == null) {
            return new AgentContext(identity, included, null, null, null);
        }
        AgentConsent consent = findConsent(identityRelationships, included);
        List<Usecase> usecases = findUsecases(identityRelationships, included);
        Code code = findPincode(identityRelationships, included);
        return new AgentContext(identity, included, consent, usecases, code);
    }

    /**
     * Returns the first included entity matching the consent reference, or null if there is no
     * reference or no match.
     */
    private static AgentConsent findConsent(Identity.IdentityRelationships relationships, JsonApi.Entity[] included) {
        ResourceIdentifier consentRef = dataOf(relationships.consent);
        if (consentRef == null) {
            return null;
        }
        for (JsonApi.Entity entity : included) {
            if (consentRef.matches(entity)) {
                return (AgentConsent) entity;
            }
        }
        return null;
    }

    /**
     * Returns null when the identity has no usecases relationship; otherwise it returns a list
     * that may be empty.
     */
    private static List<Usecase> findUsecases(Identity.IdentityRelationships relationships, JsonApi.Entity[] included) {
        JsonApi.ResourceIdentifier[] refs = dataOf(relationships.usecases);
        if (refs == null) {
            return null;
        }
        // Only references of type usecases are kept, and their ids filter the included Usecase
        // entities further down.
        List<String> usecaseIds = new ArrayList<>();
        for (JsonApi.ResourceIdentifier ref : refs) {
            if (ref.isType("usecases")) {
                usecaseIds.add(ref.getId());
            }
        }

        // fetch all relationships data necessary to compute ACD use case
        ResourceIdentifier productRef = dataOf(relationships.guestProduct);
        ResourceIdentifier languageRef = dataOf(relationships.guestLanguage);
        ResourceIdentifier locationRef = dataOf(relationships.guestLocation);

        // resolve related data for ACD distribution
        Product product = null;
        Language language = null;
        Location location = null;

        // A single pass picks the first Product, Language and Location matching each reference.
        // Each type is skipped once it has been found or when its reference is absent.
        for (JsonApi.Entity entity : included) {
            if (entity instanceof Product) {
                if (productRef != null && product == null) {
                    Product p = (Product) entity;
                    if (productRef.matches(p)) {
                        product = p;
                    }
                }
            } else if (entity instanceof Language) {
                if (languageRef != null && language == null) {
                    Language l = (Language) entity;
                    if (languageRef.matches(l)) {
                        language = l;
                    }
                }
            } else if (entity instanceof Location) {
                if (locationRef != null && location == null) {
                    Location l = (Location) entity;
                    if (locationRef.matches(l)) {
                        location = l;
                    }
                }
            }
        }
        // The guest product's own usecase relationship names the ACD use case. Its id is added to
        // usecaseIds so that use case passes the id filter even when the identity does not list
        // it.
        ResourceIdentifier acdUsecaseRef = null;
        Product.ProductRelationships productRelationships = product != null ? product.relationships : null;
        if (productRelationships != null) {
            acdUsecaseRef = dataOf(productRelationships.usecase);
        }

        if (acdUsecaseRef != null) {
            usecaseIds.add(acdUsecaseRef.getId());
        }
        // Iterating included rather than usecaseIds keeps the included array's order, and an id
        // appearing twice in usecaseIds adds nothing extra.
        List<Usecase> result = new ArrayList<>();
        for (JsonApi.Entity entity : included) {
            if (!(entity instanceof Usecase)) {
                continue;
            }
            Usecase u = (Usecase) entity;
            if (!usecaseIds.contains(u.id)) {
                continue;
            }

            Usecase.CallDistribution distribution = u.getCallDistribution();
            // Use cases without a recognised call distribution are dropped.
            if (distribution == null) {
                continue;
            }
            switch (distribution) {
                case CODE:
                    result.add(u);
                    break;
                case ACD:
                    // only the usecase linked to the guest product is kept
                    if (acdUsecaseRef == null || !acdUsecaseRef.matches(u)) {
                        continue;
                    }
                    // hash built from product hash, language code and location id
                    String hashValue;
                    // An ACD use case is dropped when no matching guest product was found in
                    // included.
                    if (product != null) {
                        hashValue = product.attributes.hashValue;
                        // Worked example: product hash abc, language code fr and no location give
                        // abc,fr,-1. With neither a language nor a location, the product hash is
                        // used alone.
                        if (language != null || location != null) {
                            hashValue = new StringBuilder()
                                    .append(hashValue).append(",")
                                    .append(language != null ? language.attributes.code : "-1").append(",")
                                    .append(location != null ? location.id : "-1")
                                    .toString();
                        }
                        // The hash is written into the Usecase instance taken from the included
                        // array, so anything else holding that entity sees the change.
                        u.attributes.hashValue = hashValue;
                        result.add(u);
                    }

                    break;
            }

        }

        return result;
    }

    /**
     * Wraps the included Pincode matching the identity's pincode reference in a Code. Returns null
     * when the reference or the entity is missing.
     */
    private static Code findPincode(Identity.IdentityRelationships relationships, JsonApi.Entity[] included) {
        ResourceIdentifier pinRef = dataOf(relationships.pincode);
        if (pinRef == null) {
            return null;
        }
        for (JsonApi.Entity entity : included) {
            if (pinRef.matches(entity)) {
                return new Code((Pincode) entity);
            }
        }
        return null;
    }
}
