/*
 * Holds a Vector of Comment objects behind a public field and bean-style accessors; the
 * no-argument constructor starts with an empty Vector, while the other keeps the reference it is
 * given.
 */
package com.zalteto.HospitalMapGoogleSide.model;

import java.util.Vector;

public class Container {
	public Vector<Comment> comment_list;
    
    public Vector<Comment> getcomment_list() {
        return comment_list;
    }
    public void setcomment_list(Vector<Comment> comment_list) {
        this.comment_list = comment_list;
    }
    
    public Container () {
    	comment_list= new Vector<Comment>();
    }
    
    public Container (Vector<Comment> comment_list) {
    	this.comment_list=comment_list;
    }
}
