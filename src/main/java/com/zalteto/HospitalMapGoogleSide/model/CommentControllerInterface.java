package com.zalteto.HospitalMapGoogleSide.model;

import org.restlet.resource.Post;
import org.restlet.resource.Put;

/**
 * Interface permettant d'accéder aux services web de gestion des commentaires effectués depuis les applications mobiles
 *
 */
public interface CommentControllerInterface {
    /**
     * Permet de rajouter un nouveau commentaire
     * @param	comment Commentaire à envoyer
     */
    @Put
    public void create(Comment comment);

    /**
     * Permet d'obtenir tous les commentaires
     * @param	comment Paramètres de la requête (date du dernier commentaire reçu et nombre maximum dans l'id)
     * @return ContainerComment 	Conteneur de commentaires
     */
    @Post
    public ContainerComment getAllComments(Comment comment);
}
