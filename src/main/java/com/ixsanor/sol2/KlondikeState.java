package com.ixsanor.sol2;

import java.io.Serializable;
import java.util.Random;

/**
 * Every pile is a StringBuffer of 3-character cards: rank, suit digit, then state. For example,
 * "A2X" is a shown ace of HEARTS and "T0-" is a hidden ten of CLUBS.
 */
public class KlondikeState implements Serializable
{
	/**
	 * Deserialization checks this value, so changing it makes previously serialized states
	 * unreadable.
	 */
	private static final long serialVersionUID = 8144093990432495184L;
	
	// Constant representing the correct number of character needed to represent a card in a text format.
	public static int CARD_FORMAT_SIZE = 3;
	
	// Constants to refer to card suits.
	public static char CLUBS = '0';
	public static char DIAMONDS = '1';
	public static char HEARTS = '2';
	public static char SPADES = '3';
	
	// Constants to refer to possible card states.
	public static char NO_STATE = ' ';
	public static char HIDDEN = '-';
	public static char SHOWN = 'X';
	public static char HILITE = '*';
	
	public int score;
	public int vegasScore;
	public int passes;
	public int moves;
	public int time;
	public StringBuffer[] tabs;
	public StringBuffer[] foundations;
	public StringBuffer waste;
	// Stores discarded cards, for purposes of waste pulling between the number of cards specified by the user.
	public StringBuffer wasteStack;
	// Shows how far behind the first card in the wastepile we are.
	// i.e., if this is set to 4, the 5th card is on top.
	public int wasteIndex;
	// Max number of cards that will be directly available from the waste pile.
	public int maxWasteSize;
	// Cards left over after dealing the tabs.
	public StringBuffer deck;
	
	/**
	 * With initializeState false, all piles are empty and every counter, including maxWasteSize,
	 * is zero. duplicate relies on this.
	 */
	public KlondikeState(boolean initializeState) {
		tabs = new StringBuffer[7];
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = new StringBuffer();
		}
		
		foundations = new StringBuffer[4];
		for (int i = 0; i < foundations.length; i++) {
			foundations[i] = new StringBuffer();
		}
			
		waste = new StringBuffer();
		wasteStack = new StringBuffer();
		wasteIndex = 0;
		
		deck = new StringBuffer();
		
		if (initializeState) {
			initialize();
		}
	}
	
	// Initialize a Klondike table.
	public void initialize() {
		int i, j;
		
		// Clear scores.
		score = 0;
		// -52 is minus the number of cards built below, 13 ranks by 4 suits.
		vegasScore = -52;
		passes = 0;
		moves = 0;
		time = 0;
		
		// Make a standard deck.
		StringBuffer tempDeck = new StringBuffer();
		for (i = 1; i <= 13; i++) {
			for (j = 0; j < 4; j++) {
				// Start all cards with the 'hidden' state.
				tempDeck.append(getCardNumber(i))
						.append(j)
						.append(KlondikeState.HIDDEN);
			}
		}
		
		// Cards are dealt by filling the tabs from left to right, by sequentially choosing cards at random.
		// Seeded with the current time, so two games started in the same millisecond get the same
		// deal.
		Random random = new Random(System.currentTimeMillis());
		int cardNumber;
	
		for (i = 0; i < tabs.length; i++) {
			// Tab i gets i + 1 cards, and only its last card is shown. That deals 1 + 2 + ... + 7
			// = 28 cards and leaves 24 for the deck.
			for (j = 0; j < i + 1; j++) {
				cardNumber = random.nextInt(getNumCards(tempDeck));
				// The state is set before removal because removeCard returns the card's characters
				// as a separate string.
				setCardState(tempDeck, cardNumber, j == i ? SHOWN : HIDDEN);
				tabs[i].append(removeCard(tempDeck, cardNumber));
			}
		}
		
		// Dump the rest of the cards into the deck.
		while (getNumCards(tempDeck) > 0) {
			deck.append(removeCard(tempDeck, random.nextInt(getNumCards(tempDeck))));
			// Make side down cards show their face.
			deck.setCharAt(deck.length() - 1, SHOWN);
		}
	}
	
	// Make a new KlondikeState that is identical to this one.
	public KlondikeState duplicate() {
		// Each StringBuffer is copied, so changes to the copy never reach this state.
		KlondikeState newState = new KlondikeState(false);
		
		newState.score = score;
		newState.vegasScore = vegasScore;
		newState.passes = passes;
		newState.moves = moves;
		newState.time = time;
		
		newState.tabs = new StringBuffer[tabs.length];
		for (int i = 0; i < newState.tabs.length; i++) {
			newState.tabs[i] = new StringBuffer(tabs[i]);
		}
		
		newState.foundations = new StringBuffer[foundations.length];
		for (int i = 0; i < newState.foundations.length; i++) {
			newState.foundations[i] = new StringBuffer(foundations[i]);
		}
		
		newState.waste = new StringBuffer(waste);
		newState.wasteStack = new StringBuffer(wasteStack);
		newState.wasteIndex = wasteIndex;
		newState.maxWasteSize = maxWasteSize;
		
		newState.deck = new StringBuffer(deck);
		
		return newState;
	}
	
	// Returns true if these two states are identical.
	public boolean equals(KlondikeState other) {
		// This overloads rather than overrides Object.equals, so collections still compare by
		// identity. time is not compared.
		boolean equal = true;
		
		if (score != other.score) equal = false;
		if (vegasScore != other.vegasScore) equal = false;
		if (passes != other.passes) equal = false;
		if (moves != other.moves) equal = false;
		if (wasteIndex != other.wasteIndex) equal = false;
		if (maxWasteSize != other.maxWasteSize) equal = false;
		if (!deck.toString().equalsIgnoreCase(other.deck.toString())) equal = false;
		
		if (!waste.toString().equalsIgnoreCase(other.waste.toString())) equal = false;
		if (!wasteStack.toString().equalsIgnoreCase(other.wasteStack.toString())) equal = false;
		for (int i = 0; i < tabs.length; i++) {
			if (!tabs[i].toString().equalsIgnoreCase(other.tabs[i].toString())) equal = false;
		}
		for (int i = 0; i < foundations.length; i++) {
			if (!foundations[i].toString().equalsIgnoreCase(other.foundations[i].toString())) equal = false;
		}
		
		return equal;
	}
	
	/**
	 * index counts cards, not characters, so index 2 reads characters 6 to 8. An out-of-range
	 * index throws StringIndexOutOfBoundsException.
	 */
	public String getCard(StringBuffer element, int index) {
		int startIndex = index * KlondikeState.CARD_FORMAT_SIZE;
		int endIndex = startIndex + KlondikeState.CARD_FORMAT_SIZE;
		
		return element.substring(startIndex, endIndex);
	}
	
	public int getNumCards(StringBuffer element) {
		return element.length() / KlondikeState.CARD_FORMAT_SIZE;
	}
	
	/**
	 * An empty pile gives index -1, and the call throws.
	 */
	public String getLastCard(StringBuffer element) {
		return getCard(element, getNumCards(element) - 1);
	}
	
	public String removeCard(StringBuffer element, int index) {
		String chosenCard = getCard(element, index);
		
		int startIndex = index * KlondikeState.CARD_FORMAT_SIZE;
		int endIndex = startIndex + KlondikeState.CARD_FORMAT_SIZE;
		
		element.delete(startIndex, endIndex);
		
		return chosenCard;
	}
	
	public String removeLastCard(StringBuffer element) {
		return removeCard(element, getNumCards(element) - 1);
	}
	
	public String removeFromIndex(StringBuffer element, int index) {
		// Removes everything from the card index to the end. Index 2 of a 5-card pile returns
		// cards 2 to 4 (9 characters); an index equal to the card count returns an empty string.
		String chosenSet = element.substring(index * KlondikeState.CARD_FORMAT_SIZE);
		
		int startIndex = index * KlondikeState.CARD_FORMAT_SIZE;
		int endIndex = startIndex + chosenSet.length();
		
		element.delete(startIndex, endIndex);
		
		return chosenSet;
	}
	
	// Shift one card from one stack to another.
	public void shiftLastCard(StringBuffer source, StringBuffer dest) {
		dest.append(removeLastCard(source));
	}
	
	// Shift a set of cards, starting at a given index, to another stack.
	public void shiftFromIndex(StringBuffer source, int index, StringBuffer dest) {
		dest.append(removeFromIndex(source, index));
	}
	
	// Set the state of a card in a stack.
	public void setCardState(StringBuffer element, int index, char cardState) {
		// Offset 2 is the state character within a card.
		element.setCharAt(index * KlondikeState.CARD_FORMAT_SIZE + 2, cardState);
	}
	
	// Takes a single card, and returns its number.
	public char getCardNumber(String singleCard) {
		return singleCard.charAt(0);
	}
	
	// Takes a single card, and returns its suit.
	public char getCardSuit(String singleCard) {
		return singleCard.charAt(1);
	}
	
	// Takes a single card, and returns its suit, represented as an integer (0 - 3).
	public int getCardSuitValue(String singleCard) {
		return Integer.parseInt(singleCard.substring(1, 2));
	}
	
	// Takes a single card, and returns a character corresponding to its state.
	public char getCardState(String singleCard) {
		return singleCard.charAt(2);
	}
	
	// Takes an integer corresponding to a numberic value and returns its character (card) representation.
	public static char getCardNumber(int value) {
		char character;
		// Only 0 to 13 give distinct characters. Other values yield the first digit of their
		// decimal text, so 14 gives '1'.
		switch(value) {
		// No card is represented by a dash.
		case 0:
			character = '-';
			break;
		
		case 1:
			character = 'A';
			break;
		
		case 10:
			character = 'T';
			break;
		
		case 11:
			character = 'J';
			break;
		
		case 12:
			character = 'Q';
			break;
		
		case 13:
			character = 'K';
			break;
		
		default:
			character = Integer.toString(value).charAt(0);
			break;
		}
		return character;
	}
	
	// Convert a card's character value into a numerical one.
	public static int getCardValue(char card) {
		int value;
		switch(card) {
		// A dash represents no card.
		case '-':
			value = 0;
			break;
		
		case 'A':
			value = 1;
			break;
		
		case 'T':
			value = 10;
			break;
		
		case 'J':
			value = 11;
			break;
		
		case 'Q':
			value = 12;
			break;
		
		case 'K':
			value = 13;
			break;
		
		default:
			// Any other character must be a digit. A letter other than A, T, J, Q or K throws
			// NumberFormatException.
			value = Integer.parseInt(Character.toString(card));
			break;
		}
		
		return value;
	}
}
