package org.bravibex.tm.plugin.oblelix.service;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Authenticates the current thread as the plug-in's technical user. Background work (such as the
 * processing of webhook events, which arrive without any authenticated user) runs under it.
 */
public final class TechnicalUserHelper {

	/** Login of the technical user under which the plug-in's background work runs. */
	public static final String TECHNICAL_USER_LOGIN = "oblelix-technical-user";

	/** Authority granted to the technical user. */
	public static final String TECHNICAL_USER_ROLE = "ROLE_TM_ADMIN";

	/**
	 * Not instantiable; all members are static.
	 */
	private TechnicalUserHelper() {
	}

	/**
	 * Sets, in the security context of the current thread, an authentication of the technical
	 * user, replacing any previous one.
	 */
	public static void performSquashAuthentication() {
		// The token is created already authenticated. No password is held, so the credentials are
		// null.
		UsernamePasswordAuthenticationToken authentication =
				UsernamePasswordAuthenticationToken.authenticated(
						TECHNICAL_USER_LOGIN, null, List.of(new SimpleGrantedAuthority(TECHNICAL_USER_ROLE)));
		// A new context is built instead of changing the existing one, which may be shared with
		// other threads.
		SecurityContext context = SecurityContextHolder.createEmptyContext();
		context.setAuthentication(authentication);
		SecurityContextHolder.setContext(context);
	}
}
