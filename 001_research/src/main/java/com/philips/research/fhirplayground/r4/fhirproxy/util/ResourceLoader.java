/*
 * Loads FHIR resources from one directory, not its subdirectories. It lists the regular files,
 * sorts them by path, then parses each .json or .xml file with a parser from the shared OurCtx
 * context and skips any other extension.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.util;

import ca.uhn.fhir.parser.IParser;

import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hl7.fhir.r4.model.Resource;

/**
 * Reads FHIR resources from files.
 */
public class ResourceLoader {

    /**
     * Every .json and .xml file directly in dir, in name order, parsed as an R4 resource.
     */
    public static List<Resource> loadAllFilesInDir(String dir) throws IOException {
        List<Path> files;
        // Files.list holds the directory open, so try-with-resources closes it. Sorting paths from
        // a single directory gives name order.
        try (Stream<Path> paths = Files.list(Paths.get(dir))) {
            files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        List<Resource> resources = new ArrayList<>();
        for (Path file : files) {
            // Lower-casing the name lets an extension such as ".JSON" match too.
            String name = file.getFileName().toString().toLowerCase();
            IParser parser = name.endsWith(".json") ? OurCtx.get().newJsonParser()
                : name.endsWith(".xml") ? OurCtx.get().newXmlParser() : null;
            if (parser != null) {
                // Each file is read whole as text. A parse error, or a parsed result that is not a
                // Resource, throws out of the loop and no list is returned.
                resources.add((Resource) parser.parseResource(Files.readString(file)));
            }
        }
        return resources;
    }
}
