/*
 * Drives ServletHelper.doPut with Spring mock servlet objects and an anonymous LeafClient whose
 * update answers an empty MethodOutcome. The test checks that the helper then replies 200 with an
 * empty body instead of failing on the missing resource.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.gclient.IUpdate;

import com.philips.research.fhirplayground.r4.fhirproxy.client.leaf.LeafClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.leaf.LeafUpdate;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ServletHelperTest {

    @Test
    void updateAnsweredWithoutBodyGivesAnEmptyReply() throws Exception {
        // Only update() is overridden. Its LeafUpdate callback ignores the resource and the prefer
        // value and returns a MethodOutcome with no resource and no id.
        ServletHelper helper = new ServletHelper(new LeafClient() {
            @Override
            public IUpdate update() {
                return new LeafUpdate(OurCtx.get(), (resource, prefer) -> new MethodOutcome());
            }
        }, "/fhir");
        // The request URI starts with the "/fhir" passed to the helper, followed by the Patient/1
        // path.
        MockHttpServletRequest request = new MockHttpServletRequest("PUT", "/fhir/Patient/1");
        request.setContentType("application/fhir+json");
        request.setContent("{\"resourceType\":\"Patient\",\"id\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();

        helper.doPut(request, response);

        assertEquals(200, response.getStatus());
        // An outcome without a resource produces no body at all, not even an empty JSON object.
        assertEquals("", response.getContentAsString());
    }
}
