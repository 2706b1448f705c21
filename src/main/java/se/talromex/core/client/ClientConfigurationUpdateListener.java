package se.talromex.core.client;

import se.talromex.core.client.entities.ClientConfiguration;

/**
 * Told by CoreClient whenever a server response carries a client configuration.
 */
public interface ClientConfigurationUpdateListener {

	void onClientConfigurationUpdate(ClientConfiguration configuration);
}
