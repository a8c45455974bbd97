/*
 * Drives PAMIntegrationServlet through Spring's mock request and response objects and checks what
 * it writes for an unknown request type and for a request with no request type. GET and POST are
 * each checked, and both answers must come back as UTF-8 JSON.
 */
package com.calvodex.pam360.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class PAMIntegrationServletTest {
    /**
     * Each call builds a fresh servlet, request and response, so no state carries between calls. A
     * null requestType leaves the parameter off the request altogether.
     */
    private MockHttpServletResponse call(String method, String requestType) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/PAMIntegrationServlet");
        if (requestType != null) {
            request.setParameter("requestType", requestType);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new PAMIntegrationServlet().service(request, response);
        return response;
    }

    @Test
    void unknownRequestTypeIsAWrongRequestAndNoneAnEmptyBody() throws Exception {
        for (String method : new String[] {"GET", "POST"}) {
            MockHttpServletResponse response = call(method, "noSuchRequest");
            assertEquals("application/json;charset=UTF-8", response.getContentType());
            assertEquals("{\"message\":\"Wrong Request\"}", response.getContentAsString());
            response = call(method, null);
            assertEquals("application/json;charset=UTF-8", response.getContentType());
            assertEquals("", response.getContentAsString());
        }
    }
}
