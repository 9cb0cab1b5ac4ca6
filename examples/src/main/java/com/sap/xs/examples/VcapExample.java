package com.sap.xs.examples;

import com.sap.xs.env.Service;
import com.sap.xs.env.VcapApplication;
import com.sap.xs.env.VcapServices;

/**
 * Prints the application name and URIs from VCAP_APPLICATION, the service names from VCAP_SERVICES,
 * and the service that the regular expression given as the argument finds by name, label or tag.
 */
public class VcapExample {

    public static void main(String[] args) {
        VcapApplication application = VcapApplication.fromEnvironment();
        VcapServices services = VcapServices.fromEnvironment();
        System.out.println("Application: " + application.getApplicationName());
        System.out.println("URIs: " + application.getApplicationUris());
        System.out.println("Services: " + services.getServiceNames());
        if (args.length > 0) {
            Service found = services.findService(args[0], null, null);
            System.out.println("Found by " + args[0] + ": " + (found == null ? "none" : found.getName()
                + " (label " + found.getLabel() + ", tags " + found.getTags() + ")"));
        }
    }
}
