/*
 * Holds the player's health, mana, spell counters and spell timers. Every restore clamps health to
 * 0..maxHealth and mana to 0..MAX_MANA, and castInMaze checks and pays for spells cast outside
 * combat.
 */
package ru.dalvora.fogthread;

final class Vitals {
int health=MAX_HEALTH;
int maxHealth=MAX_HEALTH;
int mana=MAX_MANA;
boolean waitingForStrike;
int combatCasts;
int fieldCasts;
long traceUntil;
long flashUntil;
void restore(int updatedHealth,int updatedMana) {
	health=Math.max(0,Math.min(maxHealth,updatedHealth));
	mana=Math.max(0,Math.min(MAX_MANA,updatedMana));
}
/**
 * Multiples of 16 give one health and multiples of 8 give one mana; 16 gives both, 24 gives only
 * mana, each clamped at its maximum.
 */
void explore(int steps) {
	if(steps<=0) return;
	restore(health+(steps%16==0?1:0),mana+(steps%8==0?1:0));
}
void reset() {
	restore(maxHealth,MAX_MANA);
	combatCasts=0;
	fieldCasts=0;
	waitingForStrike=false;
	traceUntil=0;
	flashUntil=0;
}
void bossVictory() {
	restore(health+1,mana+2);
}
boolean castInMaze(Spell spell,long now,boolean freeActive) {
	// Outside combat at most three spells succeed until reset clears fieldCasts.
	if(spell==null||spell.combat||fieldCasts>=3||mana<spell.mana) return false;
	switch(spell) {
	case FLASH:
		// FLASH is refused until now reaches flashUntil, 6000 after the last cast; TRACE likewise
		// waits 8000 and also needs freeActive.
		if(now<flashUntil) return false;
		flashUntil=now+6000;
		break;
	case TRACE:
		if(now<traceUntil||!freeActive) return false;
		traceUntil=now+8000;
		break;
	case HEAL:
		if(health>=maxHealth) return false;
		health+=1;
		break;
	default:
		return false;
	}
	mana-=spell.mana;
	fieldCasts++;
	return true;
}
static final int MAX_HEALTH=3,MAX_MANA=6;
}
