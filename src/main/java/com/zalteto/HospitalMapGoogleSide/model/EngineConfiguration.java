package com.zalteto.HospitalMapGoogleSide.model;

import org.restlet.engine.Engine;
import org.restlet.engine.connector.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;

/**
 * Configure une seule fois le moteur Restlet: son connecteur client HTTP et le convertisseur JSON
 * de Jackson, pour que les proxies de CommentController envoient et
 * lisent Comment et ContainerComment en JSON.
 */
public class EngineConfiguration {
    private static EngineConfiguration instance;

    private EngineConfiguration() {
        // Android ne lit pas META-INF/services: connecteur et convertisseur sont enregistrés à la
        // main, en tête de liste.
        Engine engine = Engine.getInstance();
        engine.getRegisteredClients().add(0, new HttpClientHelper(null));
        engine.getRegisteredConverters().add(0, new JacksonConverter());
    }

    public static synchronized EngineConfiguration getInstance() {
        if (instance == null)
            instance = new EngineConfiguration();
        return instance;
    }
}
