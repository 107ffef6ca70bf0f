/*
 * Wraps the list of Comment objects returned by the comment web service's getAllComments call.
 * CommentActivity iterates getcomment_list. The no-argument constructor starts with an empty
 * Vector rather than null.
 */
package com.zalteto.HospitalMapGoogleSide.model;

import java.util.Vector;

public class ContainerComment {
    public Vector<Comment> comment_list;
    
    public Vector<Comment> getcomment_list() {
        return comment_list;
    }
    public void setcomment_list(Vector<Comment> comment_list) {
        this.comment_list = comment_list;
    }
    
    public ContainerComment () {
    	comment_list= new Vector<Comment>();
    }
    
    public ContainerComment (Vector<Comment> comment_list) {
    	this.comment_list=comment_list;
    }
}
