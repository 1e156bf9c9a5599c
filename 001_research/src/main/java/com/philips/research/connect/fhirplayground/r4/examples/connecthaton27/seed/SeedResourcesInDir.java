/*
 * Loads every resource file in a directory and sends the resources to a FHIR server as one
 * transaction bundle, with each entry a PUT to the resource's own reference. main reads -dir and
 * -fhirserver from the argument list and stops early if no server is given. It then loads the
 * resources, builds the bundle and posts it with a single transaction call.
 */
package com.philips.research.connect.fhirplayground.r4.examples.connecthaton27.seed;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.util.ReferenceUtil;
import com.philips.research.fhirplayground.r4.fhirproxy.util.ResourceLoader;

import java.io.IOException;
import java.util.List;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Resource;

public class SeedResourcesInDir {

    static FhirContext ourCtx = FhirContext.forR4();

    public static void main(String[] args) throws IOException {
        String dir = getCommandlineParameter("-dir",args);
        String fhirserver = getCommandlineParameter("-fhirserver",args);

        // Without -dir, the current working directory is used.
        dir = (dir==null) ? "." : dir;
        System.out.println("dir: " + dir);
        System.out.println("fhirserver: " + fhirserver);

        // The server has no default, so nothing is loaded or sent unless -fhirserver is given.
        if (fhirserver == null) {
            System.out.println("FHIR server not set");
            return;
        }

        List<Resource> resources = ResourceLoader.loadAllFilesInDir(dir);
        IGenericClient client = ourCtx.newRestfulGenericClient(fhirserver);

        Bundle bundle = createTransactionBundle(resources);

        client.transaction()
                .withBundle(bundle)
                .execute();
    }

    private static Bundle createTransactionBundle(List<Resource> resources) {
        Bundle bundle = new Bundle();
        bundle.setType(Bundle.BundleType.TRANSACTION);
        for (Resource resource: resources) {
            // The reference string returned for the resource serves as both the fullUrl and the
            // PUT target URL, so each entry is written under the id it was loaded with.
            String fullUrl = ReferenceUtil.getReference(resource).getReference();
            bundle.addEntry()
                    .setFullUrl(fullUrl)
                    .setResource(resource)
                    .setRequest(new Bundle.BundleEntryRequestComponent()
                            .setMethod(Bundle.HTTPVerb.PUT)
                            .setUrl(fullUrl));
        }
        // total equals the number of entries, for example 3 when three resources were loaded.
        bundle.setTotal(bundle.getEntry().size());
        return bundle;
    }

    private static String getCommandlineParameter(String arg, String[] args) {
        String result = null;
        int i;

        // The empty loop stops at the first exact match of arg or at args.length, and the value is
        // the element after it. Example: with args {-dir, data} and arg -dir, i is 0 and data is
        // returned. Null is returned when arg is absent or is the last element.
        for (i=0; i < args.length && ! args[i].equals(arg); i++) {}
        if (i+1 < args.length) {
            result = args[i+1];
        }

        return result;
    }
}
