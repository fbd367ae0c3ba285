/*
 * Pairs a provider's display name with its identifier, both set at construction and then read
 * through getters.
 */
package com.belvirix.belvirix.UtilityData;

public class ProviderModel {

    String provider_name, provider_id;

    /**
     * The name comes first in the arguments.
     */
    public ProviderModel(String provider_name, String provider_id) {

        this.provider_id = provider_id;
        this.provider_name = provider_name;
    }

    public String getProvider_name() {
        return provider_name;
    }

    public String getProvider_id() {
        return provider_id;
    }
}
