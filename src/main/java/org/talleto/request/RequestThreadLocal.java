/*
 * A static helper that fetches the servlet request bound to the current thread through Spring's
 * RequestContextHolder.
 */
package org.talleto.request;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class RequestThreadLocal {

    private RequestThreadLocal() {
    }

    /**
     * The request the current thread serves, or null.
     */
    public static HttpServletRequest getRequest() {
        // Returns null when no attributes are bound to the thread and also when they are not
        // servlet-based, since instanceof rejects both.
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest() : null;
    }
}
