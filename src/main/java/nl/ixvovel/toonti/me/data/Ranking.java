/*
 * Immutable record of one ranked user: a name, an avatar string and seven medal counts, all fixed
 * by the constructor and only read through getters.
 */
package nl.ixvovel.toonti.me.data;

import java.io.Serializable;

/**
 * One person of a domain's ranking with their medal counts; passed to MedalActivity as an extra.
 */
public class Ranking implements Serializable {

	/**
	 * A fixed version, so an instance written into an Intent reads back as the same class layout.
	 */
	private static final long serialVersionUID = 1L;

	private String user;
	private String avatar;
	private int diamond;
	private int platinum;
	private int gold;
	private int silver;
	private int bronze;
	private int honour;
	private int visionary;

	/**
	 * Counts come in the order diamond, platinum, gold, silver, bronze, honour, visionary;
	 * swapping two of these ints still compiles, so callers must keep this order.
	 */
	public Ranking(String user, String avatar, int diamond, int platinum, int gold, int silver, int bronze, int honour, int visionary){
		this.user = user;
		this.avatar = avatar;
		this.diamond = diamond;
		this.platinum = platinum;
		this.gold = gold;
		this.silver = silver;
		this.bronze = bronze;
		this.honour = honour;
		this.visionary = visionary;
	}

	public String getUser() {
		return user;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getDiamond() {
		return diamond;
	}

	public int getPlatinum() {
		return platinum;
	}

	public int getGold() {
		return gold;
	}

	public int getSilver() {
		return silver;
	}

	public int getBronze() {
		return bronze;
	}

	public int getHonour() {
		return honour;
	}

	public int getVisionary() {
		return visionary;
	}
}
