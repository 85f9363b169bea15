/*
 * Searches feed posts by keyword for one request. The framework calls setTo and setQuery with
 * request parameters, then search, whose result is read through getPosts. search falls back to the
 * current time when no valid cutoff was set, so the setters must run before it.
 */
package com.pelvirio.bpms.userweb.api.feed;

import com.pelvirio.bpms.core.model.feed.Post;
import com.pelvirio.bpms.core.service.feed.PostSearchService;
import com.pelvirio.bpms.util.CurrentTimestamp;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-feed-postAction")
@Scope("request")
public class PostAction extends ApiActionSupport {

    /**
     * Caps how many posts one search returns.
     */
    private static final int MESSAGES_LIMIT = 20;
    private static final Logger log = LoggerFactory.getLogger(PostAction.class);

    @Autowired
    private PostSearchService postSearchService;

    private List<Post> posts;
    private Timestamp to;
    private String query;

    /**
     * toパラメータ以前の投稿をキーワードで検索。指定しない場合現在時刻以前。最大20件。
     * Search posts by keywords.
     */
    public String search() {
        if (to == null) {
            to = new CurrentTimestamp();
        }
        // Splits the query on whitespace; a null query gives null keywords, which are passed on
        // unchanged.
        String[] keywords = StringUtils.split(query);
        posts = postSearchService.searchPosts(to, keywords, MESSAGES_LIMIT);
        return "success";
    }

    public List<Post> getPosts() {
        return posts;
    }

    public void setTo(String to) {
        // Blank input leaves the cutoff untouched.
        if (StringUtils.isNotBlank(to)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                this.to = new Timestamp(format.parse(to).getTime());
            } catch (ParseException e) {
                if(log.isWarnEnabled()) {
                    log.warn(to, e);
                }
            }
        }
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
