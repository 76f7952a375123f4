package kame.hibernate.chap02.model;

/**
 * Attachment of an Article; it points back to the article that holds it.
 */
public class Attachment {
    private Long id;

    private Article article;

    // getter and setter methods.
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    /**
     * オブジェクトの内容を出力します。 The article is left out, since it prints its attachments.
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Attachment[").append("id=").append(id).append("]\n");
        return buff.toString();
    }

}
