/*
 * Acts as a JCA provider that takes MessageDigest services from one provider and every other
 * service type from another. getService picks the source by type, and getServices merges the main
 * provider's non-digest services with the digest provider's digests. The name and description are
 * built from both providers' names.
 */
package com.pelravex.crypto.provider;

import java.security.Provider;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

public class MessageDigestDivertingProvider extends Provider {

  private static final String PROVIDER_NAME = "MessageDigestDivertingProvider-{0}";
  private static final String PROVIDER_DESC = "Delegating provider with main {0} and digest {1}";
  private static final float PROVIDER_VERSION = 1.0f;
  private static final String DIGEST_TYPE = "MessageDigest";

  private Provider mainProvider;
  private Provider digestProvider;

  /**
   * Both providers must be non-null, because their names are read before the fields are set.
   */
  public MessageDigestDivertingProvider(Provider main, Provider digest) {
    super(
        MessageFormat.format(PROVIDER_NAME, main.getName()),
        PROVIDER_VERSION,
        MessageFormat.format(PROVIDER_DESC, main.getName(), digest.getName())
    );
    mainProvider = main;
    digestProvider = digest;
  }

  @Override
  public Service getService(String type, String algorithm) {
    // The type match is exact and case-sensitive, so "Signature" goes to main and "MessageDigest"
    // goes to digest.
    Provider effectiveProvider = DIGEST_TYPE.equals(type)?digestProvider:mainProvider;
    return effectiveProvider.getService(type, algorithm);
  }

  @Override
  public Set<Service> getServices() {
    // Services are added as they are, so each keeps its own provider.
    Set<Service> services = new HashSet<Service>();

    //Takes all services from main, except digests
    Set<Service> mainServices = mainProvider.getServices();
    for (Service service : mainServices) {
      if (!DIGEST_TYPE.equals(service.getType())) {
        services.add(service);
      }
    }

    //Takes only digests from alternate
    Set<Service> digestServices = digestProvider.getServices();
    for (Service service : digestServices) {
      if (DIGEST_TYPE.equals(service.getType())) {
        services.add(service);
      }
    }

    return services;
  }
}
