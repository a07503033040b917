/*
 * Builds a Jetty security handler that requires every request under a context to authenticate as
 * one of a supplied set of users. All of those users get the single role "client". Subclasses
 * supply the realm name, the method and the users, and Factory.newInstance supplies them from
 * fixed values.
 */
package com.soltator.util.web.server;

import com.soltator.util.collections.CollectionsUtils;

import java.util.Collection;

import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.Password;
import org.mortbay.jetty.security.SecurityHandler;

public abstract class UsernamePasswordSecurityHandlerFactory implements SecurityHandlerFactory {

    public static class Factory {
        
        /**
         * The anonymous subclass copies authorisedUsers into an unmodifiable collection on each
         * call. Changes made later to the passed collection therefore show up in handlers built
         * afterwards.
         */
        public static UsernamePasswordSecurityHandlerFactory newInstance(final String realm, final String method, final Collection<? extends ServerCredentials> authorisedUsers) {
            return new UsernamePasswordSecurityHandlerFactory() {
                public String getAuthenticationRealm() {
                    return realm;
                }
        
                public String getServerAuthenticationMethod() {
                    return method;
                }
        
                protected Collection<ServerCredentials> getAuthorisedUsers() {
                    return CollectionsUtils.unmodifiableCopy(authorisedUsers);
                }
            };
        }
        
    }

    protected abstract String getServerAuthenticationMethod();

    protected abstract String getAuthenticationRealm();

    protected abstract Collection<ServerCredentials> getAuthorisedUsers();

    public final SecurityHandler newSecurityHandler() {
        SecurityHandler sh = new SecurityHandler();
        Constraint constraint = new Constraint();
        constraint.setName(getServerAuthenticationMethod());
        constraint.setRoles(new String[] { "client" });
        constraint.setAuthenticate(true);

        ConstraintMapping cm = new ConstraintMapping();
        cm.setConstraint(constraint);
        cm.setPathSpec("/*");

        HashUserRealm userRealm = addUsers("client");

        sh.setUserRealm(userRealm);
        sh.setConstraintMappings(new ConstraintMapping[] { cm });
    
        return sh;
    }

    /**
     * Builds an in-memory realm with no users file. Each credential is stored wrapped in a
     * Password and given the passed role.
     */
    private HashUserRealm addUsers(String role) {
        HashUserRealm userRealm = new HashUserRealm(getAuthenticationRealm());
        for (ServerCredentials c : getAuthorisedUsers()) {
            userRealm.put(c.getName(), new Password(c.getPassword()));
            userRealm.addUserToRole(c.getName(), role);
        }

        return userRealm;
    }
}
