// Stand-in for the identity server SDK's AMOrganization. The organizations listed in
// server.properties are loaded once; what a run changes is kept in memory.
package com.meltatra.am.sdk;

import com.meltatra.am.util.SystemProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AMOrganization extends AMObject {
    private static List<AMOrganization> all;
    private final Map<String, String> users = new HashMap<>();
    final Set<String> services;
    final Set<String> templates;
    final Map<String, Set<String>> policies = new HashMap<>();

    private AMOrganization(String name) {
        super(SystemProperties.get("org." + name + ".dn"), null);
        for (String user : words("org." + name + ".users", " ")) {
            users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
        services = words("org." + name + ".services", " ");
        templates = new HashSet<>(services);
        for (String service : services) {
            if (SystemProperties.get("org." + name + ".policies." + service) != null) {
                policies.put(service, words("org." + name + ".policies." + service, ";"));
            }
        }
    }

    private static Set<String> words(String key, String separator) {
        return Stream.of(SystemProperties.get(key).split(separator)).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The organization with that DN, null when there is none. */
    public static synchronized AMOrganization find(String dn) {
        if (all == null) {
            all = words("organizations", " ").stream().map(AMOrganization::new).collect(Collectors.toList());
        }
        return all.stream().filter(o -> o.dn.equalsIgnoreCase(dn)).findFirst().orElse(null);
    }

    /** Whether this organization has a user with that uid and password. */
    public boolean isUser(String uid, String password) {
        return password != null && password.equals(users.get(uid));
    }

    public Set getRegisteredServiceNames() {
        return new HashSet<>(services);
    }

    public void unregisterService(String serviceName) {
        services.remove(serviceName);
    }

    public AMTemplate getPolicyTemplate(String serviceName) {
        return new AMTemplate(this, serviceName);
    }

    public void unassignAllPolicies(String serviceName, Set policyDNs) {
        policies.get(serviceName).removeAll(policyDNs);
    }

    public void deleteAllNamedPolicyTemplates(String policyDN) {
        policies.values().forEach(names -> names.remove(policyDN));
    }
}
