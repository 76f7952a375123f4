/*
 * Holds an article's id, title, content, creation time and a set of attachments. addAttachment
 * links both sides, putting the attachment in the set and pointing its back-reference at this
 * article. toString prints the article's fields and then each attachment's own text.
 */
package kame.hibernate.chap02.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Article {
    private Long id;

    private String title;

    private String content;

    /**
     * Set to the moment the instance is created unless setCreatedDate replaces it.
     */
    private Date createdDate = new Date();

    /**
     * A HashSet, so an attachment equal to one already held, by Attachment's equals and hashCode,
     * is not added twice.
     */
    private Set<Attachment> attachments = new HashSet<Attachment>();

    // getter and setter methods.
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void addAttachment(Attachment attachment) {
        this.attachments.add(attachment);
        attachment.setArticle(this);
    }

    public Set<Attachment> getAttachments() {
        // Returns the live set, so changes made through it change this article.
        return attachments;
    }

    public void setAttachments(Set<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * オブジェクトの内容を出力します。 
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Article[\n").append("\tid=").append(id).append(",").append("\n\ttitle=").append(title).append(",")
                .append("\n\tcontent=").append(content).append("\n\tcreatedDate=").append(createdDate).append("]\n");
        // Each attachment follows the closing bracket on its own tab and plus prefix, in HashSet
        // iteration order, which is unspecified.
        Iterator<Attachment> iter = this.attachments.iterator();
        while (iter.hasNext()) {
            buff.append("\t+").append(iter.next().toString());
        }
        return buff.toString();
    }

}
