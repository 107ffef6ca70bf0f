package com.zalteto.stubs;

import com.zalteto.HospitalMapGoogleSide.model.Comment;
import com.zalteto.HospitalMapGoogleSide.model.CommentControllerInterface;
import com.zalteto.HospitalMapGoogleSide.model.ContainerComment;

import org.restlet.Component;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.resource.ServerResource;
import org.restlet.routing.VirtualHost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the comment web service, which cannot be had here. It serves
 * CommentControllerInterface under rest/comment/ on this machine: a PUT stores the comment, a POST
 * answers with the stored comments dated after the given date, oldest first, at most as many as the
 * id field says. Its root answers 200, as CommentActivity.isOnline checks. Comments stay in memory.
 */
public class CommentService {
    static final List<Comment> comments = new ArrayList<Comment>();

    private final Component component;
    private final Server server;

    /** Starts the service on the given port of this machine (0 takes a free one). */
    public CommentService(int port) throws Exception {
        component = new Component();
        server = component.getServers().add(Protocol.HTTP, port);
        VirtualHost host = component.getDefaultHost();
        host.attach("/", new Restlet() {
            @Override
            public void handle(Request request, Response response) {
                // An answer without a body would go out as 204.
                response.setEntity("OK", MediaType.TEXT_PLAIN);
            }
        });
        host.attach("/rest/comment/", CommentResource.class);
        component.start();
    }

    /** The URL to give CommentController.rootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getActualPort() + "/";
    }

    public List<Comment> comments() {
        return comments;
    }

    public void stop() throws Exception {
        component.stop();
        comments.clear();
    }

    public static class CommentResource extends ServerResource implements CommentControllerInterface {
        @Override
        public void create(Comment comment) {
            synchronized (comments) {
                comments.add(comment);
            }
        }

        @Override
        public ContainerComment getAllComments(Comment comment) {
            Vector<Comment> list = new Vector<Comment>();
            synchronized (comments) {
                List<Comment> sorted = new ArrayList<Comment>(comments);
                sorted.sort(Comparator.comparingLong(Comment::getDate));
                for (Comment c : sorted)
                    if (c.getDate() > comment.getDate() && list.size() < comment.getId())
                        list.add(c);
            }
            return new ContainerComment(list);
        }
    }
}
