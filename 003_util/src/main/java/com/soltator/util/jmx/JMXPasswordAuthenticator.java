package com.soltator.util.jmx;

import com.google.common.base.Strings;

import java.security.Principal;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

public class JMXPasswordAuthenticator implements JMXAuthenticator {

        public static final String AUTH_INVALID = "Incorrect credential format";
        public static final String AUTH_FAILED = "Authentication failed";
        public static final String ANONYMOUS = "<<<anonymous>>>";
        private boolean validate;
        private String username;
        private String password;

        /**
         * Initializes an anonymous authenticator that does no validation of username or password.
         */
        public JMXPasswordAuthenticator() {
        	this(null, null);
        }
        
        /**
         * Initializes an authenticator that validates that the received username and password
         * match the ones provided to this constructor.  If the given username is {@code null}
         * or an empty String, this constructor simply initializes an anonymous authenticator
         * that does no validation.
         * 
         * @param username Valid JMX client username.
         * @param password Password for the valid JMX username.
         */
        public JMXPasswordAuthenticator(String username, String password) {
        	this.username = username;
        	this.password = password;
    		validate = !Strings.isNullOrEmpty(username);
        }
        
        public Subject authenticate(Object credentials) throws SecurityException {

            if (!( credentials instanceof String[] )) {
                throw new SecurityException(JMXPasswordAuthenticator.AUTH_INVALID);
            }

            String[] userCredentials = (String[]) credentials;
            if (userCredentials.length != 2) {
                throw new SecurityException(JMXPasswordAuthenticator.AUTH_INVALID);
            }

            Principal principal;
            if(validate) {
            	
	            String providedUsername = userCredentials[0];
	            String providedPassword = userCredentials[1];
	            if (( providedUsername == null ) || ( providedPassword == null )) {
	                throw new SecurityException(JMXPasswordAuthenticator.AUTH_FAILED);
	            }
	
	            if ((username != null) && (!providedUsername.equals(username))) {
	                throw new SecurityException(JMXPasswordAuthenticator.AUTH_FAILED);
	            }
	            if ((password != null) && (!providedPassword.equals(password))) {
	                throw new SecurityException(JMXPasswordAuthenticator.AUTH_FAILED);
	            }
	            principal = new JMXPrincipal(username);
	            
            } else {
            	
                principal = new JMXPrincipal(ANONYMOUS);
                
            }

            return new Subject(true,
                               Collections.singleton(principal),
                               Collections.<Object>emptySet(),
                               Collections.<Object>emptySet());
            
        }        
            
}
