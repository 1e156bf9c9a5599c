/*
 * Makes a search return every page of results in one bundle. search() hands out a query whose
 * execute first runs the ordinary search. When the result is an R4 Bundle, it keeps loading the
 * page named by the latest page's next link, appends that page's entries to the first bundle and
 * resets its total, then drops the paging links. Any other result is returned unchanged.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.client.nopaging;

import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.IUntypedQuery;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.common.FhirProxyGenericClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeClient;
import com.philips.research.fhirplayground.r4.fhirproxy.client.facade.FacadeSearch;

import java.util.Iterator;

import org.hl7.fhir.instance.model.api.IBaseBundle;

public class NoPagingClient extends FacadeClient {

    private final IFhirProxyGenericClient client;

    public NoPagingClient(IGenericClient client) {
        this(new FhirProxyGenericClient(client));
    }

    public NoPagingClient(IFhirProxyGenericClient client) {
        super(client);
        // Later pages are loaded through this wrapper, while the superclass keeps the client as it
        // was passed in.
        this.client = new FhirProxyGenericClient(client);
    }

    @Override
    public <T extends IBaseBundle> IUntypedQuery<T> search() {
        return new InternalQuery(client);
    }

    private class InternalQuery extends FacadeSearch {

        public InternalQuery(IFhirProxyGenericClient client) {
            super(client);
        }

        @Override
        public Object execute() {
            Object result = super.execute();
            if (result instanceof org.hl7.fhir.r4.model.Bundle) {
                org.hl7.fhir.r4.model.Bundle bundle = (org.hl7.fhir.r4.model.Bundle) result;
                org.hl7.fhir.r4.model.Bundle newBundle = bundle;
                // Each fetch starts from the page just loaded, so the loop stops at the first page
                // that has no next link.
                while (newBundle.getLink("next") != null) {
                    newBundle = NoPagingClient.this.client.loadPage().next(newBundle).execute();
                    bundle.getEntry().addAll(newBundle.getEntry());
                    // Total becomes the count of entries gathered so far; for example, pages of
                    // 20, 20 and 5 entries give 45.
                    bundle.setTotal(bundle.getEntry().size());
                }
                // After merging, the next and previous links would point at pages already
                // included, so they are removed through the iterator, and links such as self
                // remain.
                Iterator<org.hl7.fhir.r4.model.Bundle.BundleLinkComponent> it = bundle.getLink().iterator();
                while (it.hasNext()) {
                    org.hl7.fhir.r4.model.Bundle.BundleLinkComponent linkComponent = it.next();
                    String relation = linkComponent.getRelation();
                    switch (relation) {
                        case "next":
                        case "prev":
                        case "previous":
                            it.remove();
                            break;
                    }
                }
            }
            return result;
        }
    }
}
