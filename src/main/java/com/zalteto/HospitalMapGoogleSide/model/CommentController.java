package com.zalteto.HospitalMapGoogleSide.model;

import org.restlet.resource.ClientResource;

/**
 * Classe permettant d'accéder aux services web de gestion des commentaires effectués depuis les applications mobiles
 *
 */
public class CommentController implements CommentControllerInterface {
	
    /**
     * URL racine du service web.
     */
    public static String rootUrl = "http://comment-service.example/";
    
    /**
     * Ressource des commentaires sur le service web.
     */
    private static final String wadlResource = "rest/comment/";
    
    /**
     * Ressource cliente pointant sur le service des commentaires.
     */
    public final ClientResource cr = new ClientResource(rootUrl+wadlResource);
    
    public CommentController() {
    	EngineConfiguration.getInstance();
    }

	@Override
	public void create(Comment comment) {
        // wrap builds a proxy whose calls become HTTP requests to rootUrl + "rest/comment/".
        // Because create is annotated @Put, the comment is sent as a PUT body.
        CommentControllerInterface proxy = cr.wrap(CommentControllerInterface.class);
        
        // Create the resource
        proxy.create(comment);
	}

	@Override
	public ContainerComment getAllComments(Comment comment) {
		 // getAllComments is annotated @Post, so the query parameters (date and maximum count)
		 // travel in the request body, not in the URL.
		 CommentControllerInterface proxy = cr.wrap(CommentControllerInterface.class);
	        
	        // Get the comments
	        return proxy.getAllComments(comment);
	}
}
