/*
 * Builds Jetty security handlers that take their users from a realm file plus optional extra users
 * and their path rules from a list of ConstraintConfig entries. Each newSecurityHandler call turns
 * every config into a constraint that requires authentication, mapped to that config's path spec.
 * It then loads the file into a HashUserRealm, adds the extra users with their roles, and attaches
 * both to a new handler.
 */
package com.soltator.util.web.server;

import com.soltator.util.exception.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;

public class RealmSecurityHandlerFactory implements SecurityHandlerFactory {

    /**
     * One protected path: requests matching pathSpec must authenticate as a user holding one of
     * the given roles.
     */
    public static class ConstraintConfig {
        public String name;
        public String[] roles;
        public String pathSpec;
        
        public ConstraintConfig(String name, String[] roles, String pathSpec) {
            this.name = name;
            this.roles = roles;
            this.pathSpec = pathSpec;
            if (!(pathSpec.startsWith("/") || pathSpec.startsWith("*"))) {
                throw new IllegalArgumentException("PathSpec must start with '/' or '*'");
            }
        }
    }

    /**
     * A user added on top of those read from the realm file, and given every role in roles.
     */
    public static class AdditionalUser {
        public String username;
        public String password;
        public String[] roles;
        
        public AdditionalUser(String username, String password, String[] roles) {
            this.username = username;
            this.password = password;
            this.roles = roles;
        }
    }

    private String realm;
    private File usersFile;
    private List<ConstraintConfig> constraintConfigs;
    private Collection<AdditionalUser> additionalUsers;

    /**
     * Passes an empty set, so only users from the realm file exist in the built realm.
     */
    public RealmSecurityHandlerFactory(String realm, File realmFile, List<ConstraintConfig> constraintConfigs) {
        this(realm, realmFile, constraintConfigs, Collections.<AdditionalUser>emptySet());
    }

    public RealmSecurityHandlerFactory(String realm, File realmFile, List<ConstraintConfig> constraintConfigs, Collection<AdditionalUser> additionalUsers) {
        this.realm = realm;
        this.usersFile = realmFile;
        this.constraintConfigs = constraintConfigs;
        this.additionalUsers = additionalUsers;
    }

    public final SecurityHandler newSecurityHandler() {
        SecurityHandler sh = new SecurityHandler();

        List<ConstraintMapping> constraintMappings = new ArrayList<ConstraintMapping>();
        // Mappings keep the order of constraintConfigs, and each one requires authentication for
        // its path.
        for (ConstraintConfig constraintConfig : constraintConfigs) {
            Constraint constraint = new Constraint();
            constraint.setName(constraintConfig.name);
            constraint.setRoles(constraintConfig.roles);
            constraint.setAuthenticate(true);

            ConstraintMapping constraintMapping = new ConstraintMapping();
            constraintMapping.setConstraint(constraint);
            constraintMapping.setPathSpec(constraintConfig.pathSpec);
            constraintMappings.add(constraintMapping);
        }
        try {
            // The realm file is read again on each call. A read failure surfaces as an IOException
            // and is rethrown unchecked through ExceptionUtils.throwRuntime.
            HashUserRealm userRealm = new HashUserRealm(realm, usersFile.getPath());
            // Extra users are added after the file is loaded, so they join the file's users in the
            // same realm. Each one's roles array must be non-null, or the inner loop fails.
            for (AdditionalUser additionalUser : additionalUsers) {
                userRealm.put(additionalUser.username, additionalUser.password);
                for (String role : additionalUser.roles) {
                    userRealm.addUserToRole(additionalUser.username, role);
                }
            }
            sh.setUserRealm(userRealm);
            
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }

        sh.setConstraintMappings(constraintMappings.toArray(new ConstraintMapping[constraintMappings.size()]));
        return sh;
    }

}
