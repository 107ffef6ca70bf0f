package com.zalteto.HospitalMapGoogleSide.model;

import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;

/**
 * Configure une seule fois le moteur Restlet (dont le connecteur client HTTP est enregistré par
 * défaut) avec le convertisseur JSON de Jackson, pour que les proxies de CommentController envoient et
 * lisent Comment et ContainerComment en JSON.
 */
public class EngineConfiguration {
    private static EngineConfiguration instance;

    private EngineConfiguration() {
        // Android ne lit pas META-INF/services: le convertisseur est enregistré à la main, en tête
        // de liste.
        Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
    }

    public static synchronized EngineConfiguration getInstance() {
        if (instance == null)
            instance = new EngineConfiguration();
        return instance;
    }
}
