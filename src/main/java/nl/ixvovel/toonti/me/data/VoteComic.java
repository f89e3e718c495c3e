/*
 * Holds one entry offered for voting: the comic's numeric ID, a string entry ID, its SVG and its
 * content text, each with a plain getter and setter that does no checks.
 */
package nl.ixvovel.toonti.me.data;

public class VoteComic {
    private int comicID;
    private String entryID;
    private String svg;
    private String content;

    public VoteComic(int comicID, String entryID, String svg, String content){
        this.comicID = comicID;
        this.entryID = entryID;
        this.svg = svg;
        // This goes through setContent, which only assigns, so the result is the same as a direct
        // assignment.
        this.setContent(content);
    }

    public int getComicID() {
        return comicID;
    }
    public void setComicID(int comicID) {
        this.comicID = comicID;
    }
    public String getEntryID() {
        return entryID;
    }
    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }
    public String getSvg() {
        return svg;
    }
    public void setSvg(String svg) {
        this.svg = svg;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
}
