/*
 * Immutable holder of a domain's numeric id, title and image string, set once and only read back.
 */
package nl.ixvovel.toonti.me.data;

public class Domain {

	private int id;
	private String title;
	private String image;

	public Domain(int id, String title, String image){
		this.id = id;
		this.title = title;
		this.image = image;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}
}
