/*
 * Holds one comic's data as passed to the constructor: its ID, two SVG strings, the best voter and
 * winner, a medal drawable, an end date and two flags. Every field has a plain getter and setter
 * with no checks, so any value, null included, is stored and returned as given.
 */
package nl.ixvovel.toonti.me.data;

import android.graphics.drawable.Drawable;

public class Comic {

	private int comicID;
	private String smallSVG;
	private String bigSVG;
	private String bestVoter;
	private String winner;
	private Drawable medal;
	private String endDate;
	/**
	 * These Boolean wrappers may hold null, and unboxing such a value into a boolean throws a
	 * NullPointerException.
	 */
	private Boolean canFill;
	private Boolean isClosed;

	/**
	 * Fields keep the references passed in, so the medal Drawable is the caller's own object.
	 */
	public Comic(int id, String smallSVG, String bigSVG, String bestVoter, String winner, Drawable medal, String endDate, Boolean canFill, Boolean isClosed){
		this.comicID = id;
		this.smallSVG = smallSVG;
		this.bigSVG = bigSVG;
		this.bestVoter = bestVoter;
		this.winner = winner;
		this.medal = medal;
		this.endDate = endDate;
		this.canFill = canFill;
		this.isClosed = isClosed;
	}

	public int getComicID() {
		return comicID;
	}

	public void setComicID(int comicID) {
		this.comicID = comicID;
	}

	public String getSmallSvg() {
		return smallSVG;
	}

	public void setSmallSvg(String smallSVG) {
		this.smallSVG = smallSVG;
	}

	public String getBigSvg() {
		return bigSVG;
	}

	public void setBigSvg(String bigSVG) {
		this.bigSVG = bigSVG;
	}

	public String getBestVoter() {
		return bestVoter;
	}

	public void setBestVoter(String bestVoter) {
		this.bestVoter = bestVoter;
	}

	public String getWinner() {
		return winner;
	}

	public void setWinner(String winner) {
		this.winner = winner;
	}

	public Drawable getMedal() {
		return medal;
	}

	public void setMedal(Drawable medal) {
		this.medal = medal;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Boolean getCanFill() {
		return canFill;
	}

	public void setCanFill(Boolean canFill) {
		this.canFill = canFill;
	}

	public Boolean getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(Boolean isClosed) {
		this.isClosed = isClosed;
	}
}
