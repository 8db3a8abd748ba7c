/*
 * Ship entry whose null fields act as template wildcards; the score methods swap in a new Integer
 * one apart and need score set.
 */
package test.SpaceShip;

import net.jini.core.entry.Entry;

public class SpaceShip implements Entry{
	public String name;
	public Integer score;
	
	public SpaceShip(){}
	
	public SpaceShip(String name, int score){
		this.name = name;
		this.score = new Integer(score);
	}

	public void decreaseScore(){
		int val = score.intValue() -1;
		score = new Integer(val);
	}
	
	public void increaseScore(){
		int val = score.intValue() +1;
		score = new Integer(val);
	}
	
}
