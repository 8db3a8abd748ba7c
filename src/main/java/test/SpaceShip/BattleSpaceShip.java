/*
 * SpaceShip entry that also carries an ammunition count; decreaseAmmo swaps in a new Integer one
 * lower and needs ammunition set.
 */
package test.SpaceShip;

public class BattleSpaceShip extends SpaceShip {
	public Integer ammunition;
	
	public BattleSpaceShip(){}
	
	public BattleSpaceShip(String name, int score, int ammunition){
		super(name, score);
		this.ammunition = new Integer(ammunition); 
	}
	
	public void decreaseAmmo(){
		ammunition = new Integer(ammunition.intValue()-1);
	}
	
	
}
