package com.sap.xs.env;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Holds the services from VCAP_SERVICES as one flat list. The outer JSON keys that group services
 * are dropped after parsing.
 */
public class VcapServices {

    public static final String VCAP_SERVICES = "VCAP_SERVICES";
    private static final Logger LOGGER = Logger.getLogger(VcapServices.class.getName());
    /**
     * Filled from a HashMap, so the order across groups is not fixed, while each group's array
     * keeps its order. "First match" results from getService and findService depend on this order.
     */
    private final List<Service> services = new ArrayList<Service>();

    /**
     * Read and parse {@code VCAP_SERVICES} variable from the environment.
     *
     * @return An instance of {@link VcapServices}.
     * @throws IllegalArgumentException if VCAP variables have invalid values.
     */
    public static VcapServices fromEnvironment() throws IllegalArgumentException {
        return from(System.getenv(VCAP_SERVICES));
    }

    /**
     * Read and parse {@code VCAP_SERVICES} variable from the system properties. It may be required for local testing
     * with WAR deployment.
     *
     * @return An instance of {@link VcapServices}.
     * @throws IllegalArgumentException if VCAP variables have invalid values.
     */
    public static VcapServices fromSystemProperty() throws IllegalArgumentException {
        return from(System.getProperty(VCAP_SERVICES));
    }

    /**
     * Parses VCAP_SERVICES value and returns a list of services.
     *
     * @param services JSON value of VCAP_SERVICES
     * @return An instance of {@link VcapServices}.
     * @throws IllegalArgumentException if VCAP variables have invalid values.
     */
    public static VcapServices from(String services) {
        VcapServices vcapServices = new VcapServices();
        // Null, empty or whitespace-only input gives an instance with no services, so every lookup
        // finds nothing.
        if ((services == null) || services.trim().isEmpty()) {
            return vcapServices;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Parsing VCAP_SERVICES: " + StringUtil.hidePasswords(services));
        }

        ObjectMapper objectMapper = new ObjectMapper();
        JavaType keyType = objectMapper.getTypeFactory().constructType(String.class);
        CollectionType valueType = objectMapper.getTypeFactory().constructCollectionType(List.class, Service.class);
        // Target type is Map<String, List<Service>>. For example,
        // {"hana":[{..},{..}],"xsuaa":[{..}]} yields three services.
        MapType mapType = objectMapper.getTypeFactory().constructMapType(HashMap.class, keyType, valueType);

        try {
            Map<String, List<Service>> rawServices = objectMapper.readValue(services, mapType);
            // Lists are concatenated as they are. Instances with the same name in different groups
            // are all kept.
            for (Map.Entry<String, List<Service>> entry : rawServices.entrySet()) {
                vcapServices.services.addAll(entry.getValue());
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Parsed VCAP_SERVICES: " + vcapServices.toString());
            }

            return vcapServices;
        } catch (IOException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Cannot parse VCAP_SERVICES.", e);
            }

            throw new IllegalArgumentException("Cannot parse VCAP_SERVICES.", e);
        }
    }

    /**
     * Find service credentials based on {@code serviceName}. Service name is the user defined instance name in case of
     * marketplace services and user-provided service instance name in case of user-provided services. Returns
     * {@code null} if no matching service is found.
     *
     * @param serviceName service instance name to look for
     * @return credentials of the service, or {@code null}
     */
    public Credentials getCredentials(String serviceName) {
        Optional<Service> service = getService(serviceName);
        if (service.isPresent()) {
            return service.get().getCredentials();
        } else {
            return null;
        }
    }

    /**
     * Retrieve service matching service instance {@code serviceName}.
     *
     * @param serviceName service instance name to look for
     * @return the first service with that instance name, if any
     */
    public Optional<Service> getService(String serviceName) {
        // serviceName must not be null, because equals is called on it. A service whose instance
        // name is null never matches.
        return services.stream().filter(s -> serviceName.equals(s.getServiceInstanceName())).findFirst();
    }

    /**
     * Retrieve the list of service names as a String.
     *
     * @see VcapServices#getServices()
     * @return a String representing the list of service names
     */

    public String getServiceNames() {
        // Uses List.toString format, for example "[db, uaa]".
        return getServices().toString();
    }

    /**
     * Retrieve an unmodifiable list of all service names.
     *
     * @return a list of service names
     * @see #getServiceNames()
     */
    public List<String> getServices() {
        // One entry per service, in list order, with duplicates kept. The result is an
        // unmodifiable wrapper over a fresh list, so calls to add or remove on it throw.
        List<String> names = new ArrayList<>();
        for (Service service : services) {
            names.add(service.getName());
        }
        return Collections.unmodifiableList(names);
    }

    /**
     * Test if a service matches a given search criteria.
     * <p>
     * The service filter is a regular expression matched against service labels, service names and service tags, while
     * the credentials attribute and prefix are both strings. If at least one service has a fully matching service
     * name, service label or tag, or has a credentials attribute whose value starts with the given prefix, the result
     * is true.
     *
     * @param serviceFilter There can be a regular expression, or an empty string.
     * @param credentialsAttribute The name of a credentials attribute or {@code null}.
     * @param credentialsAttributePrefix The prefix of the credentials attribute.
     * @return {@code true} If there is at least one service matching the search criteria or {@code false} otherwise.
     */
    public boolean isServiceBound(String serviceFilter, String credentialsAttribute, String credentialsAttributePrefix) {
        // Passing false stops the search at the first match, which is enough for a yes/no answer.
        return findServices(serviceFilter, credentialsAttribute, credentialsAttributePrefix, false).size() != 0;
    }

    /**
     * Test if a service matches a given search criteria, allowing to specify where the serviceFilter
     * should be applied (name, label or tags).
     * <p>
     * The service filter is a regular expression matched against {@link ServiceAttribute#NAME},
     * {@link ServiceAttribute#LABEL}, or {@link ServiceAttribute#TAGS} depending on the value of the enum.
     *
     * @param serviceFilter There can be a regular expression, or an empty string.
     * @param serviceAttribute Determine the attribute to which serviceFilter is applied.
     * @return {@code true} If there is at least one service matching the search criteria or {@code false} otherwise.
     */

    public boolean isServiceBound(String serviceFilter, ServiceAttribute serviceAttribute) {
        return findServices(serviceFilter, serviceAttribute).size() != 0;
    }

    /**
     * See {@link VcapServices#isServiceBound(String, String, String)}
     * <p>
     * Returns the first service found, or {@code null} if none can be found.
     *
     * @param serviceFilter serviceFilter regular expression, can be an empty string
     * @param credentialsAttribute name of a credentials attribute or null
     * @param credentialsAttributePrefix prefix of the credentials attribute
     * @return the first service matching the criteria, or {@code null} if nothing was found
     */
    public Service findService(String serviceFilter, String credentialsAttribute,
        String credentialsAttributePrefix) {

        ArrayList<Service> result =
            findServices(serviceFilter, credentialsAttribute, credentialsAttributePrefix, false);
        if (result.size() == 0) {
            return null;
        } else {
            return result.iterator().next();
        }
    }

    /**
     * See {@link VcapServices#isServiceBound(String, String, String)}
     * <p>
     * Returns all the services matching the criteria, or an empty list if nothing was found.
     *
     * @param serviceFilter serviceFilter regular expression, can be an empty string
     * @param credentialsAttribute name of a credentials attribute or null
     * @param credentialsAttributePrefix prefix of the credentials attribute
     * @return all services matching the criteria, or an empty list if nothing was found
     */
    public List<Service> findServices(String serviceFilter, String credentialsAttribute,
        String credentialsAttributePrefix) {
        return findServices(serviceFilter, credentialsAttribute, credentialsAttributePrefix, true);
    }

    /**
     * Finds a service whose name, label or tags contain the filter, and asserts the required credential attributes
     * are available.
     * <p>
     * If exactly one service matches and its credentials have the required attributes, that service is returned.
     *
     * @param serviceFilter text to look for; an empty string matches nothing
     * @param requiredAttributes names of required credentials attributes
     * @return the matching service or {@code null}
     */
    public Service findOneService(String serviceFilter, @SuppressWarnings("unchecked") List<String>... requiredAttributes) {
        // Uses substring matching, not a regular expression. Exactly one service must match: zero
        // matches or two and more both give null. For example, filter "db" against services "db1"
        // and "db2" gives null.
        List<Service> services = findServices(serviceFilter, true);
        if (services.isEmpty() || services.size() > 1) {
            return null;
        }
        Service service = services.get(0);
        Credentials credentials = service.getCredentials();
        return credentials != null && credentials.hasRequiredAttributes(requiredAttributes) ? service : null;
    }

    private ArrayList<Service> findServices(String serviceFilter, boolean all) {
        ArrayList<Service> result = new ArrayList<Service>();
        for (Service service : services) {
            if (!containsMatcher(serviceFilter, service)) {
                continue;
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Returns: " + serviceLogString(service));
            }
            result.add(service);
            if (!all) {
                break;
            }
        }
        return result;
    }

    private boolean containsMatcher(String serviceFilter, Service service) {
        // An empty filter is excluded explicitly, because every string contains "" and would
        // otherwise match every service.
        if (!serviceFilter.equals("")) {
            if (service.getName().contains(serviceFilter) || service.getLabel().contains(serviceFilter)) {
                return true;
            }
            for (String tag : service.getTags()) {
                if (tag.contains(serviceFilter)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ArrayList<Service> findServices(String serviceFilter, String credentialsAttribute,
        String credentialsAttributePrefix, boolean all) {
        // An invalid regular expression throws PatternSyntaxException here, before any service is
        // checked. Matching below uses matches(), which requires the whole string to match. So
        // "hana" does not match "hana-db" but "hana.*" does, and "" matches only empty names,
        // labels or tags.
        Pattern pattern = Pattern.compile(serviceFilter);
        ArrayList<Service> result = new ArrayList<Service>();
        for (Service service : services) {
            // The criteria are combined with OR. A service is kept if the pattern matches or the
            // credentials prefix matches.
            if (!matcher(pattern, service)
                && !stringMatcher(service.getCredentials(), credentialsAttribute, credentialsAttributePrefix)) {
                continue;
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Returns: " + serviceLogString(service));
            }
            result.add(service);
            if (!all) {
                break;
            }
        }
        return result;
    }

    /**
     * Checks only the one attribute chosen by serviceAttribute and always collects every match.
     * There is no early exit.
     */
    public ArrayList<Service> findServices(String serviceFilter, ServiceAttribute serviceAttribute) {
        Pattern pattern = Pattern.compile(serviceFilter);
        ArrayList<Service> result = new ArrayList<Service>();
        for (Service service : services) {
            if (matcherAttribute(pattern, service, serviceAttribute)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Returns: " + serviceLogString(service));
                }
                result.add(service);
            }
        }
        return result;
    }

    private boolean matcherAttribute(Pattern pattern, Service service, ServiceAttribute serviceAttribute) {
        if (serviceAttribute.equals(ServiceAttribute.NAME)) {
            return pattern.matcher(service.getName()).matches();
        }
        if (serviceAttribute.equals(ServiceAttribute.LABEL)) {
            return pattern.matcher(service.getLabel()).matches();
        }
        if (serviceAttribute.equals(ServiceAttribute.TAGS)) {
            // A service matches if any single tag fully matches.
            for (String tag : service.getTags()) {
                if (pattern.matcher(tag).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matcher(Pattern pattern, Service service) {
        if (pattern.matcher(service.getName()).matches() || pattern.matcher(service.getLabel()).matches()) {
            return true;
        }
        for (String tag : service.getTags()) {
            if (pattern.matcher(tag).matches()) {
                return true;
            }
        }
        return false;
    }

    private boolean stringMatcher(Credentials credentials, String credentialsAttribute,
        String credentialsAttributePrefix) {
        // A null attribute name disables the credentials criterion, so only the pattern decides in
        // findServices.
        if (credentials == null || credentialsAttribute == null) {
            return false;
        }

        Object attributeValue = credentials.get(credentialsAttribute);
        if (attributeValue != null) {
            // The value is compared as text, so a number 443 matches prefix "44". A null prefix
            // throws NullPointerException when the attribute is present.
            return attributeValue.toString().startsWith(credentialsAttributePrefix);
        } else {
            return false;
        }
    }

    /**
     * Only name, label and tags are written. Credentials are never part of this string.
     */
    private String serviceLogString(Service service) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"name\":").append(service.getName()).append("\"");
        sb.append(", \"label\"=\"").append(service.getLabel()).append("\"");
        sb.append(", \"tags\":").append(StringUtil.listAsJson(service.getTags()));
        sb.append("}");
        return sb.toString();
    }
}
