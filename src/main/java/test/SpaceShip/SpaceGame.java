/*
 * Small game whose ship state lives only in the space, with main running one scripted round of
 * writes, reads and shots. Reads match ships by name alone. shoot takes both ships out before
 * changing them and then writes them back, so any return after a successful take has to write the
 * ship back or it stays out of the space. Space failures are printed rather than thrown.
 */
package test.SpaceShip;

import casa.JION.space.JavaSpaceSingleton;

import net.jini.space.JavaSpace;

public class SpaceGame {
	private JavaSpace space;
	
	public SpaceGame(JavaSpace space) {
		this.space = space;
	}
	
	public static void main(String[] args){
		JavaSpace space = JavaSpaceSingleton.getInstance(); 
		
		SpaceGame game = new SpaceGame(space);
		
		SpaceShip enterprise = new SpaceShip("enterprise", 10);
		game.writeShip(enterprise);
		System.out.println(enterprise.name + " written into space");
		System.out.println("The enterprise's score is " + game.getScore("enterprise"));
		
		BattleSpaceShip klingon = new BattleSpaceShip("klingon", 10, 10);
		game.writeShip(klingon);
		System.out.println(klingon.name + " written into space");
		System.out.println("The klingon's score is " + game.getScore("klingon"));
		System.out.println("The klingon's ammo count is " + game.getAmmo("klingon"));
		
		// From starting values of 10, the three shots bring enterprise's score to 7, klingon's
		// score to 13 and its ammo to 7.
		game.shoot("klingon", "enterprise");
		game.shoot("klingon", "enterprise");
		game.shoot("klingon", "enterprise");
		
		System.out.println("The enterprise's score is " + game.getScore("enterprise"));
		System.out.println("The klingon's score is " + game.getScore("klingon"));
		System.out.println("The klingon's ammo count is " + game.getAmmo("klingon"));
	}
	
	public void writeShip(SpaceShip ship){
		try {
			space.write(ship, null, Long.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getScore(String name){
		// Only name is set, so the null score is a wildcard, and a BattleSpaceShip with that name
		// also matches this SpaceShip template.
		SpaceShip template = new SpaceShip();
		template.name=name; 
		
		try {
			SpaceShip ship = (SpaceShip)space.read(template, null, Long.MAX_VALUE);
			return ship.score.intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 signals a failed read.
		return -1;
	}
	
	public int getAmmo(String name){
		// The subclass template matches only BattleSpaceShip entries.
		BattleSpaceShip template = new BattleSpaceShip();
		template.name = name;
		
		try {
			BattleSpaceShip ship = (BattleSpaceShip)space.read(template, null, Long.MAX_VALUE);
			return ship.ammunition.intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public SpaceShip retrieveShip(String name){
		SpaceShip template = new SpaceShip(); 
		template.name = name;
		
		try {
			return (SpaceShip) space.take(template, null, Long.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void shoot(String source, String target){
		// take removes the ship, so no other client can read or change it until it is written
		// back.
		BattleSpaceShip sourceShip = (BattleSpaceShip) retrieveShip(source);
		if (sourceShip == null ){ 
			System.out.println("Couldn't retrieve source ship");
			return;
		}
		if (sourceShip.ammunition<= 0){ 
			System.out.println(source + " can't fire, it has no ammo");
			writeShip(sourceShip);//put it back
			return;
		}
		SpaceShip targetShip = retrieveShip(target);
		if (targetShip == null){ 
			writeShip(sourceShip); 
			System.out.println("Couldn't retrieve target ship");
			return;
		}
		System.out.println(source + " firing at " + target);
		
		sourceShip.decreaseAmmo();
		targetShip.decreaseScore();
		sourceShip.increaseScore();
		
		writeShip(sourceShip);
		writeShip(targetShip);
		
	}
	
	
}
