/*
 * Runs one quiz round on a canvas: it takes three-option questions from QuestionDatabase in index
 * order, shuffles where the correct option appears, and lets the player move focus and pick an
 * answer with keys or a pointer before the result is shown. A state field drives everything: 0
 * asks the question, 1 shows the result, and 2 shows the round summary. For round type 0, ten
 * questions are scored and five correct answers qualify for the next round. layoutScreen rebuilds
 * the hit areas and the scroll limit that pointer tests and computeScroll read, so it runs after
 * every change of state or jokers. An optional ten-second countdown, and serialization to and from
 * bytes in a fixed field order, sit alongside.
 */
package net.ixtalio.naturequiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.Region;
import net.ixtalio.api.Resources;
import net.ixtalio.api.SpriteCanvas;
import net.ixtalio.api.Storage;

/**
 * screenWidth, screenHeight, loadImage and the softkey drawing are not declared here, so they come
 * from the SpriteCanvas base; hasPointerEvents and getWidth come from Canvas.
 */
public class RoundScreen extends SpriteCanvas {

	/**
	 * Filled by loadImages and set to null by releaseImages; prepareAnswers, layoutScreen and the
	 * paint methods read image sizes, so the images must be loaded before a question is prepared.
	 */
	private Image radioOffImage, radioOnImage, radioSelectedImage, radioSelected2Image, answerButtonImage, answerButtonDisabledImage, buttonSelectedImage, nextQuestionButtonImage, nextRoundButtonImage, tickImage, crossImage, roundClearImage, countdownTitleImage, progressBarImage;
	private Quiz quiz;
	/**
	 * Set true by startRound and false by stop or by a failed restore; toByteArray saves nothing
	 * while it is false.
	 */
	private boolean active=false;

	// permanent state
	private int roundType = 0;
	/**
	 * When false, the answer screen draws only the option the player chose, and leaves out the
	 * others and the correct one.
	 */
	private boolean showAnswers = true;
	/**
	 * When set, every new question starts the countdown and the header shows the progress bar
	 * instead of the title.
	 */
	private boolean timed = false;
	/**
	 * Set only when the device reports pointer events; onPointerDown ignores input otherwise, and
	 * the scrollbar strip is drawn only in this mode.
	 */
	private boolean pointerMode = false;
	/**
	 * 0 when nothing is pressed, 1 while the upper part of the scrollbar is held, 2 for the lower
	 * part; renderFrame uses it to choose which half of the lit bar to clip in.
	 */
	private int scrollHint=0;
	/**
	 * Pixels the content is shifted up; onKeyDown keeps it between 0 and maxScrollY.
	 */
	private int scrollY=0;
	/**
	 * Moves one step per onKeyDown call toward plus or minus 12 while a direction is set, and
	 * decays by one per call toward 0 once it is cleared.
	 */
	private int scrollVelocity=0;	// scroll velocity (pixels per iteration)
	/**
	 * 1 scrolls down, -1 up, 0 lets the velocity run down.
	 */
	private int scrollDirection=0;
	/**
	 * Computed by layoutScreen from the content height; zero when everything fits.
	 */
	private int maxScrollY=0;
	/**
	 * Text and layout width, 20 pixels narrower in pointer mode so that content stays clear of the
	 * scrollbar drawn at the right edge.
	 */
	private int contentWidth=0;
	/**
	 * Used only to centre the scrollbar vertically, both when drawing it and when splitting
	 * pointer presses on it.
	 */
	private int scrollAreaHeight=0;

	/**
	 * Running vertical offset from the top of the content while layoutScreen measures it.
	 */
	private int layoutY=0;
	/**
	 * Slots 0 to 2 are the answer rows and slot 3 is the action button, all relative to the
	 * content origin; layoutScreen fills every slot in state 0 but only slot 3 in states 1 and 2.
	 */
	private Region[] hitAreas=new Region[4];

	/**
	 * Labels are matched by exact string in selectMenuItem, so a label must read the same in
	 * openMenu and there.
	 */
	public Vector menuItems=null;
	public int menuIndex=0;
	public boolean menuOpen=false;

	// permanent state
	private int roundNumber = 0;
	/**
	 * Set by pauseTimer and cleared by startTimer or by resumeTimer during the question state;
	 * while it is set, updateTimer does nothing.
	 */
	private boolean timerPaused = false;
	/**
	 * Counts one point per 100 ms since timerStart, so it reaches 100 ten seconds after the start.
	 */
	private int timerPercent = 100;	// used by countdown screen

	// dynamic state
	private Question question;
	/**
	 * Position within the current round, -1 before its first question; in round type 0 the round
	 * ends when this is 9 and another question is requested.
	 */
	private int questionIndex=0;
	/**
	 * Index into QuestionDatabase, advanced together with questionIndex and reset to -1 when the
	 * database is used up or a new round begins.
	 */
	private int globalQuestionIndex=0;							// persist

	/**
	 * Slot 0 to 2 the player picked, or -1; a timeout submits with -1, which never matches
	 * correctPosition and so counts as wrong.
	 */
	private int selectedAnswer=-1;		// persist
	private int questionId=0;						// persist
	private boolean answeredCorrectly=false;			// persist

	/**
	 * Ids of the questions answered correctly in this round; they are passed to QuestionTracker
	 * only if the round qualifies.
	 */
	private Vector correctList;		// joker round

	/**
	 * The three position fields always hold 0, 1 and 2 in some order: the slot showing option1
	 * (the correct one), option2 and option3.
	 */
	private int correctPosition=0;
	private int secondPosition=1;
	private int thirdPosition=2;
	private String[] questionLines;
	private String[] answers=new String[3];
	private String[][] answerLines=new String[3][1];
	private String[] resultLines;
	/**
	 * The two wrong slots, in the order the first and second joker hide them.
	 */
	private int jokerFirstIndex=0, jokerSecondIndex=1;
	/**
	 * Starts at 2 for round type 0 and grows by one with each new round, so unused jokers carry
	 * over.
	 */
	private int jokersLeft=0;
	/**
	 * Jokers spent on the current question, 0 to 2; reset by nextQuestion.
	 */
	private int jokersUsed=0;

	/**
	 * -1 means nothing is focused, for example after a joker hides the focused answer.
	 */
	private int focusIndex=-1;	// answer (0,1,2) or button (3)
	/**
	 * Set when the button is pressed and acted on at key or pointer release, so the transition
	 * happens on release.
	 */
	private boolean pressed=false;
	/**
	 * Kept alongside selectedAnswer; it disables the answer button and stops focus and pointer
	 * presses from reaching it.
	 */
	private boolean noAnswerSelected=true;
	private int state=0; 			// 0=question, 1=answer, 2=round clear

	public boolean assetsLoaded=false;
	/**
	 * 1 or -1 while computeScroll has asked for an animated scroll down or up, 0 otherwise.
	 */
	public int scrollState=0;
	/**
	 * Pixels of that scroll still to run; onKeyDown takes them off in steps of 6.
	 */
	public int scrollDelta=0;

	/**
	 * timerStart is moved forward on resume by the time spent paused; a timerPauseTime of 0 means
	 * no pause since the last start.
	 */
	private long timerStart=0, timerPauseTime=0, timerLimit=10000;

	/**
	 * The scroll area height takes fixed 25 and 60 pixel bands off the screen height; pointer mode
	 * narrows contentWidth by the 20 pixel scrollbar strip.
	 */
	public RoundScreen(Quiz quiz) {
		this.quiz=quiz;
		this.active=false;

		correctList=new Vector();

		contentWidth=screenWidth;
		scrollAreaHeight=screenHeight-25-60;
		if (hasPointerEvents()) {
			contentWidth=screenWidth-20;
			pointerMode=true;
		}
	}

	/**
	 * Returns at once if the images are already loaded, so repeated calls do not reload them.
	 */
	public void loadImages() {
		if (assetsLoaded) {
			return;
		}

		radioOffImage=loadImage("/radio_off.png");
		radioOnImage=loadImage("/radio_on.png");
		radioSelectedImage=loadImage("/radio_selected.png");
		radioSelected2Image=loadImage("/radio_selected2.png");
		answerButtonImage=loadImage("/answer_button.png");
		answerButtonDisabledImage=loadImage("/answer_button_disabled.png");
		nextQuestionButtonImage=loadImage("/nextquestion_button.png");
		nextRoundButtonImage=loadImage("/nextround_button.png");
		tickImage=loadImage("/tick.png");
		crossImage=loadImage("/cross.png");
		buttonSelectedImage=loadImage("/button_selected.png");
		countdownTitleImage=loadImage("/question_countdown_title.png");
		progressBarImage=loadImage("/progress_bar.png");
		roundClearImage=loadImage("/round_clear.png");

		assetsLoaded=true;
	}

	/**
	 * Clearing the flag first makes renderFrame skip drawing; loadImages must run again before the
	 * next question is prepared, since prepareAnswers reads image widths.
	 */
	public void releaseImages() {
		assetsLoaded=false;

		answerButtonDisabledImage=null;
		buttonSelectedImage=null;
		answerButtonImage=null;
		nextQuestionButtonImage=null;
		radioSelected2Image=null;
		radioSelectedImage=null;
		radioOnImage=null;
		radioOffImage=null;
		crossImage=null;
		tickImage=null;
		progressBarImage=null;
		countdownTitleImage=null;
		roundClearImage=null;
		nextRoundButtonImage=null;
	}

	/**
	 * Starts a new round of the given type and shows its first question.
	 */
	public void startRound(int roundType, boolean timed, boolean showAnswers) {
		// Round settings stay as they are for every question until the next startRound.
		this.roundType=roundType;
		this.timed=timed;
		this.showAnswers=showAnswers;

		// reset state
		this.questionIndex=-1;
		// The indices start at -1 so that the nextQuestion call below brings them to 0 for the
		// first question.
		this.roundNumber=0;
		this.globalQuestionIndex=-1;
		this.active=true;
		// A fresh round starts with no correct answers counted.
		correctList.removeAllElements();

		// jokers
		if (this.roundType==0) {
			// Other round types leave jokersLeft as it was, but the joker menu entry is offered
			// only in round type 0.
			jokersLeft=2;
		}

		// Shows the first question, plays the start whistle, and starts the countdown if the round
		// is timed.
		nextQuestion();
	}

	/**
	 * Round type 0 has ten questions per round; every other type reports 50.
	 */
	public int getQuestionTotal() {
		if (roundType==0) {
			return 10;
		}
		return 50;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Correct answers in round type 0 are held in correctList until the round ends; in other types
	 * they are marked answered at once.
	 */
	public void submitAnswer() {
		answeredCorrectly=false;

		if (selectedAnswer==correctPosition) {
			answeredCorrectly=true;

			if (roundType==0) {
				correctList.addElement(new Integer(questionId));
			} else {
				QuestionTracker.markAnswered(questionId);
			}
		}

		if (answeredCorrectly) {
			GameApp.playSound("applause");
		} else {
			GameApp.playSound("incorrect");
		}

		System.out.println("Question answered corrected: "+answeredCorrectly);

		// The result screen starts scrolled to the top.
		resetScroll();

		// Focus moves to the Next Question button so that FIRE continues; layoutScreen then
		// measures the result layout for state 1.
		focusIndex=3;
		state=1;
		layoutScreen();
	}

	/**
	 * The checks run in order: end of a joker round, then the start whistle, then an exhausted
	 * database; only if none of them returns is a new question set up.
	 */
	public void nextQuestion() {
		resetScroll();

		// end of a joker round after the tenth question
		if (roundType==0 && questionIndex==9) {
			// at least 5 correct out of 10 qualifies for the next round
			if (correctList.size()>=5) {
				// The round qualifies, so every id in correctList is now recorded as answered.
				for (int i=0; i<correctList.size(); i++) {
					QuestionTracker.markAnswered(((Integer)correctList.elementAt(i)).intValue());
				}
				GameApp.playSound("whistle_end_win");
			} else {
				GameApp.playSound("whistle_end_lose");
			}
			// Shows the summary without changing the question indices; nextRound resets them if
			// the player goes on.
			state=2;
			layoutScreen();
			return;
		}

		// questionIndex is -1 only before the first question of a round.
		if (questionIndex==-1) {
			GameApp.playSound("whistle_start");
		}

		// all questions used
		if (QuestionDatabase.size()==globalQuestionIndex+1) {
			// When globalQuestionIndex + 1 equals the database size, no question is left, so the
			// index resets and the quiz loads the next batch; state and layout stay untouched.
			globalQuestionIndex=-1;
			quiz.loadNextQuestions();
			return;
		}

		// shuffle positions of answers
		correctPosition=QuestionTracker.nextRandom(3);
		// Chooses which wrong option goes in which remaining slot; for example, correctPosition 1
		// with order 0 gives second 0 and third 2, and order 1 gives second 2 and third 0.
		int order=QuestionTracker.nextRandom(2);
		if (correctPosition==0) {
			secondPosition=(order==0) ? 1 : 2;
			thirdPosition=(order==0) ? 2 : 1;
		} else if (correctPosition==1) {
			secondPosition=(order==0) ? 0 : 2;
			thirdPosition=(order==0) ? 2 : 0;
		} else if (correctPosition==2) {
			secondPosition=(order==0) ? 0 : 1;
			thirdPosition=(order==0) ? 1 : 0;
		}

		// order in which jokers remove the wrong answers
		int jokerOrder=QuestionTracker.nextRandom(2);
		// The joker order is drawn on its own, separate from the display order; for example,
		// correctPosition 2 with jokerOrder 1 hides slot 1 first and then slot 0.
		if (correctPosition==0) {
			jokerFirstIndex=(jokerOrder==0) ? 1 : 2;
			jokerSecondIndex=(jokerOrder==0) ? 2 : 1;
		} else if (correctPosition==1) {
			jokerFirstIndex=(jokerOrder==0) ? 0 : 2;
			jokerSecondIndex=(jokerOrder==0) ? 2 : 0;
		} else if (correctPosition==2) {
			jokerFirstIndex=(jokerOrder==0) ? 0 : 1;
			jokerSecondIndex=(jokerOrder==0) ? 1 : 0;
		}

		state=0;
		// The indices move up before prepareAnswers, which reads the question at the new
		// globalQuestionIndex.
		questionIndex++;
		globalQuestionIndex++;

		// Per-question state is cleared so that no selection, press or joker carries over from the
		// last question.
		jokersUsed=0;
		noAnswerSelected=true;
		pressed=false;
		answeredCorrectly=false;

		selectedAnswer=-1;

		// Focus starts on the first answer row.
		focusIndex=0;

		// Needs the shuffled positions set above and the images loaded, because the answer wrap
		// width is taken from image widths.
		prepareAnswers();
		if (timed) {
			startTimer();
		}

		layoutScreen();
	}

	/**
	 * Fills the three display slots from the current question: the slot at correctPosition gets
	 * option1, which is the option submitAnswer treats as correct.
	 */
	public void prepareAnswers() {
		question=QuestionDatabase.get(globalQuestionIndex);
		questionId=QuestionDatabase.idAt(globalQuestionIndex);
		// The question wraps 24 pixels narrower than the content, matching its 12 pixel left
		// margin when drawn.
		questionLines=GameApp.bodyFont.wrapText(question.text, contentWidth-24);

		// Since the three positions are a permutation of 0 to 2, each slot receives exactly one
		// option.
		for (int i=0; i<3; i++) {
			if (correctPosition==i) {
				answers[i]=question.option1;
			} else if (secondPosition==i) {
				answers[i]=question.option2;
			} else if (thirdPosition==i) {
				answers[i]=question.option3;
			}
		}

		for (int i=0; i<3; i++) {
			// Answer text wraps to the highlight image width minus the radio image width and 15
			// pixels, so a wrapped answer fits inside its highlight.
			answerLines[i]=GameApp.bodyFont.wrapText(answers[i], radioSelectedImage.getWidth()-15-radioOnImage.getWidth());
		}

		System.out.println("Ordered Answer 1: "+answers[correctPosition]);
		System.out.println("Ordered Answer 2: "+answers[secondPosition]);
		System.out.println("Ordered Answer 3: "+answers[thirdPosition]);
		System.out.println("Sorted Answer 1: "+answers[0]);
		System.out.println("Sorted Answer 2: "+answers[1]);
		System.out.println("Sorted Answer 3: "+answers[2]);
		System.out.println("Answer Positions: "+correctPosition+", "+secondPosition+", "+thirdPosition);
	}

	/**
	 * With fewer than five correct answers this returns with no change, so the summary stays on
	 * screen.
	 */
	public void nextRound() {
		if ((correctList!=null) && correctList.size()<5) {
			return;
		}

		roundNumber++;
		// One extra joker is granted per round reached.
		jokersLeft++;
		// Records the best round reached with QuestionTracker when this one passes it.
		if (roundNumber>QuestionTracker.getHighestRound()) {
			QuestionTracker.setHighestRound(roundNumber);
		}

		correctList.removeAllElements();

		// Both indices go back to -1, so the next question shown after the quiz loads the next
		// batch is number one of the new round.
		globalQuestionIndex=-1;
		questionIndex=-1;

		quiz.loadNextQuestions();
	}

	/**
	 * Repeats the vertical steps of the paint method for the current state; any change to spacing
	 * there must be made here too, or pointer hit areas and scrolling will not line up with what
	 * is drawn.
	 */
	public void layoutScreen() {
		layoutY=0;

		if (state==0) {
			// question text
			layoutY+=GameApp.menuFont.getHeight()+5;
			layoutY+=GameApp.bodyFont.getHeight()+5;
			layoutY+=questionLines.length*GameApp.bodyFont.getHeight()+10;

			for (int i=0; i<3; i++) {
				if ((jokersUsed>=1) && i==jokerFirstIndex) {
					// An answer hidden by a joker gets a 1x1 area off screen at (-100, -100), so
					// no pointer press can land on it.
					hitAreas[i]=new Region(-100, -100, 1, 1);
				} else if ((jokersUsed==2) && i==jokerSecondIndex) {
					hitAreas[i]=new Region(-100, -100, 1, 1);
				} else {
					// Answers that wrap to more than one line use the taller highlight image,
					// exactly as paintAnswerOption does.
					if (answerLines[i].length>1) {
						hitAreas[i]=new Region(0, layoutY, contentWidth, layoutY+radioSelected2Image.getHeight());
						layoutY+=radioSelected2Image.getHeight()+4;
					} else {
						hitAreas[i]=new Region(0, layoutY, contentWidth, layoutY+radioSelectedImage.getHeight());
						layoutY+=radioSelectedImage.getHeight()+4;
					}
				}
			}
		} else if (state==1) {
			// question text
			layoutY+=GameApp.menuFont.getHeight()+5;
			layoutY+=GameApp.bodyFont.getHeight()+5;
			layoutY+=questionLines.length*GameApp.bodyFont.getHeight()+10;

			for (int i=0; i<3; i++) {
				// Only layoutY advances here; answer hit areas are not rebuilt because state 1
				// tests the button area alone.
				if ((!showAnswers && i!=selectedAnswer) || ((jokersUsed>=1) && i==jokerFirstIndex) || ((jokersUsed==2) && i==jokerSecondIndex)) {
				} else {
					if (answerLines[i].length>1) {
						layoutY+=radioSelected2Image.getHeight()+4;
					} else {
						layoutY+=radioSelectedImage.getHeight()+4;
					}
				}
			}
		} else if (state==2) {
			// The score is the number of ids in correctList, out of the fixed ten questions of a
			// joker round.
			String resultString="You have scored "+correctList.size()+" out of 10\n\n";
			if (correctList.size()>=5) {
				resultString+="Well Done!\n\nYou have qualified for the next round";
			} else {
				resultString+="Better Luck Next Time\n\nYou have not qualified for the next round";
			}
			resultLines=GameApp.menuFont.wrapText(resultString, contentWidth-24);

			layoutY+=roundClearImage.getHeight()+15;
			layoutY+=resultLines.length*GameApp.menuFont.getHeight()+10;
		}

		layoutY+=10;

		// Centres the button: for example, contentWidth 220 and a 160 pixel highlight give (220 -
		// 160) >> 1 = 30.
		int buttonLeft=(contentWidth-buttonSelectedImage.getWidth())>>1;
		hitAreas[3]=new Region(buttonLeft, layoutY, buttonLeft+buttonSelectedImage.getWidth(), layoutY+buttonSelectedImage.getHeight());

		layoutY+=buttonSelectedImage.getHeight()+10;

		// The visible height is the screen minus 90 pixels; for example, content 400 high on a 320
		// pixel screen gives 400 - 230 = 170. Short content clamps to 0 and does not scroll.
		maxScrollY=layoutY-(screenHeight-90);
		if (maxScrollY<0) {
			maxScrollY=0;
		}
	}

	/**
	 * Stops any scroll and animation, so a new screen starts at the top with no leftover momentum.
	 */
	public void resetScroll() {
		scrollY=0;
		scrollVelocity=0;
		scrollDirection=0;
		scrollDelta=0;
		scrollState=0;
	}

	public void stop() {
		active=false;
	}

	/**
	 * Zeroing timerPauseTime tells resumeTimer that this countdown has not been paused.
	 */
	public void startTimer() {
		timerPercent=0;
		timerPauseTime=0;
		timerPaused=false;

		timerStart=System.currentTimeMillis();

		System.out.println("startCountdown() @ "+timerStart);
	}

	/**
	 * Called by onHide and openMenu whatever the state, even in untimed rounds.
	 */
	public void pauseTimer() {
		timerPaused=true;
		timerPauseTime=System.currentTimeMillis();

		System.out.println("pauseCountdown() @ "+timerPauseTime);
	}

	/**
	 * Acts only during the question state, and only after a pause; the paused flag otherwise stays
	 * set until startTimer clears it for the next question.
	 */
	public void resumeTimer() {
		if (state==0) {
			if (timerPauseTime>0) { // resume
				timerPaused=false;
				System.out.println("resumeCountdown() elapsed "+(System.currentTimeMillis()-timerPauseTime));

				// shift the start by the time spent paused
				timerStart=timerStart+(System.currentTimeMillis()-timerPauseTime);

				timerPercent=(int) ((System.currentTimeMillis()-timerStart)/100);
			}
		}
	}

	/**
	 * Called from onKeyDown while a timed question is running; for example, 7350 ms after the
	 * start gives 73.
	 */
	public void updateTimer() {
		if (state==0) {
			if (!timerPaused) {
				timerPercent=(int) ((System.currentTimeMillis()-timerStart)/100);
				if (timerPercent>100) {
					timerPercent=100;
				}

				if (timerPercent>=100) {
					// Submitting moves to state 1, so the timeout fires once per question.
					submitAnswer();
				}

			}
		}
	}


	/**
	 * Pauses the countdown and stops the sound when the screen is hidden.
	 */
	public void onHide() {
		// Pausing runs even when the round is untimed; resumeTimer later changes nothing outside
		// the question state.
		pauseTimer();
		GameApp.stopSound();
	}

	/**
	 * Resumes the countdown when the screen is shown again.
	 */
	public void onShow() {
		// A paused countdown continues from where it stopped, because resumeTimer shifts
		// timerStart by the time spent hidden.
		resumeTimer();
	}

	/**
	 * The list is rebuilt on each opening: Use Joker appears only in the question state of round
	 * type 0, with a joker left and fewer than two used on this question.
	 */
	public void openMenu() {
		if (menuItems==null) {
			menuItems=new Vector();
		}
		menuItems.removeAllElements();

		if ((roundType==0) && (state==0)) {
			if ((jokersLeft>0) && (jokersUsed<2)) {
				menuItems.addElement("Use Joker");
			}
		}

		menuItems.addElement("Return to Main Menu");
		menuIndex=0;
		menuOpen=true;

		// The countdown stands still while the menu is open.
		pauseTimer();
	}

	/**
	 * Closes the menu and resumes the countdown before running the chosen item.
	 */
	public void selectMenuItem() {
		menuOpen=false;
		resumeTimer();

		String s=(String) menuItems.elementAt(menuIndex);

		if (s.equals("Use Joker")) {
			// One joker hides the next wrong slot for this question only; the hidden slot is
			// jokerFirstIndex on the first use and jokerSecondIndex on the second.
			jokersLeft--;
			jokersUsed++;

			GameApp.playSound("joker");

			// drop selection and focus from the answer the joker removes
			if (jokersUsed==1) {
				if (selectedAnswer==jokerFirstIndex) {
					selectedAnswer=-1;
				}

				if (focusIndex==jokerFirstIndex) {
					focusIndex=-1;
				}
			}
			if (jokersUsed==2) {
				if (selectedAnswer==jokerSecondIndex) {
					selectedAnswer=-1;
				}

				if (focusIndex==jokerSecondIndex) {
					focusIndex=-1;
				}
			}

			// With no selection left, the button may not keep focus, because it cannot be pressed.
			if (selectedAnswer==-1) {
				noAnswerSelected=true;

				if (focusIndex==3) {
					focusIndex=-1;
				}
			}

			// Chooses singular or plural wording for the remaining count.
			if (jokersLeft==1) {
				GameApp.showMessage("You have "+jokersLeft+" joker remaining.");
			} else {
				GameApp.showMessage("You have "+jokersLeft+" jokers remaining.");
			}

			// The layout is rebuilt so that hit areas and scroll limits leave out the hidden
			// answer.
			layoutScreen();
			return;
		} else if (s.equals("Return to Main Menu")) {
			quiz.showMainMenu();
			return;
		}
	}

	/**
	 * toByteArray gives null when no round is active; a failed write is printed to the console.
	 */
	public void saveState() {
		try {
			Storage.write(toByteArray(), "gamestate");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no saved state exists; exceptions raised here are swallowed.
	 */
	public void loadState() {
		try {
			if (Storage.exists("gamestate")) {
				restoreState(Storage.read("gamestate"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The write order below is the format: restoreState reads the fields in exactly this order, so
	 * both must change together.
	 */
	public byte[] toByteArray() {
		if (!active) {
			return null;
		}

		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bos);

		try {
			// state
			out.writeInt(state);
			// Timer values are absolute clock millis, saved as they are.
			out.writeLong(timerStart);
			out.writeLong(timerPauseTime);
			out.writeInt(timerPercent);

			out.writeInt(roundType);
			out.writeBoolean(showAnswers);
			out.writeBoolean(timed);
			out.writeInt(roundNumber);

			// question
			out.writeInt(questionIndex);
			out.writeInt(globalQuestionIndex);	// global (array index)
			out.writeInt(questionId);
			out.writeInt(selectedAnswer);
			out.writeBoolean(answeredCorrectly);

			// correctList and every string array are written with a count before their items; a
			// null array is written as count 0.
			out.writeInt(correctList.size());
			for (int i=0; i<correctList.size(); i++) {
				out.writeInt(((Integer) correctList.elementAt(i)).intValue());
			}

			out.writeInt(correctPosition);
			out.writeInt(secondPosition);
			out.writeInt(thirdPosition);
			out.writeInt(jokerFirstIndex);
			out.writeInt(jokerSecondIndex);
			out.writeInt(jokersLeft);
			out.writeInt(jokersUsed);
			// Always true here, because an inactive screen returned null above.
			out.writeBoolean(active);

			if (questionLines==null) {
				out.writeInt(0);
			} else {
				out.writeInt(questionLines.length);
				for (int i=0; i<questionLines.length; i++) {
					out.writeUTF(questionLines[i]);
				}
			}

			for (int i=0; i<3; i++) {
				// writeUTF stores each string with a two-byte length prefix.
				out.writeUTF(answers[i]);
			}

			for (int i=0; i<3; i++) {
				if (answerLines[i]==null) {
					out.writeInt(0);
				} else {
					out.writeInt(answerLines[i].length);
					for (int j=0; j<answerLines[i].length; j++) {
						out.writeUTF(answerLines[i][j]);
					}
				}
			}

			if (resultLines==null) {
				out.writeInt(0);
			} else {
				out.writeInt(resultLines.length);
				for (int i=0; i<resultLines.length; i++) {
					out.writeUTF(resultLines[i]);
				}
			}

		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}

		// If a write throws, the bytes written before it are still returned.
		return bos.toByteArray();
	}

	/**
	 * A null array leaves the screen unchanged; a read failure marks the round inactive, while
	 * fields already read keep their new values.
	 */
	public void restoreState(byte[] state) {
		if (state==null) {
			return;
		}

		// restore state
		ByteArrayInputStream bis=new ByteArrayInputStream(state);
		DataInputStream in=new DataInputStream(bis);

		try {
			// state
			this.state=in.readInt();
			this.timerStart=in.readLong();
			this.timerPauseTime=in.readLong();
			this.timerPercent=in.readInt();

			roundType=in.readInt();
			showAnswers=in.readBoolean();
			timed=in.readBoolean();
			roundNumber=in.readInt();

			// question
			questionIndex=in.readInt();
			globalQuestionIndex=in.readInt();
			questionId=in.readInt();
			selectedAnswer=in.readInt();
			// noAnswerSelected is cleared when a selection was saved and is otherwise left as it
			// was.
			if (selectedAnswer>=0) {
				noAnswerSelected=false;
			}
			// The result and summary screens focus the button; the question screen restarts with
			// nothing focused, so the player must move focus first.
			if (this.state==1 || this.state==2) {
				focusIndex=3;
			} else {
				focusIndex=-1;
			}

			answeredCorrectly=in.readBoolean();

			int size=in.readInt();

			correctList.removeAllElements();
			for (int i=0; i<size; i++) {
				correctList.addElement(new Integer(in.readInt()));
			}

			correctPosition=in.readInt();
			secondPosition=in.readInt();
			thirdPosition=in.readInt();
			jokerFirstIndex=in.readInt();
			jokerSecondIndex=in.readInt();
			jokersLeft=in.readInt();
			jokersUsed=in.readInt();
			active=in.readBoolean();

			// A count of 0 leaves questionLines and resultLines as they were before the restore.
			int lines=in.readInt();
			if (lines>0) {
				questionLines=new String[lines];
				for (int i=0; i<lines; i++) {
					questionLines[i]=in.readUTF();
				}
			}

			answers=new String[3];
			for (int i=0; i<3; i++) {
				answers[i]=in.readUTF();
			}

			// The arrays are recreated, so an answer saved with 0 lines ends up as a one-element
			// array holding null.
			answerLines=new String[3][1];
			for (int i=0; i<3; i++) {
				lines=in.readInt();
				if (lines>0) {
					answerLines[i]=new String[lines];
					for (int j=0; j<lines; j++) {
						answerLines[i][j]=in.readUTF();
					}
				}
			}

			lines=in.readInt();
			if (lines>0) {
				resultLines=new String[lines];
				for (int i=0; i<resultLines.length; i++) {
					resultLines[i]=in.readUTF();
				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();

			active=false;
		}
	}

	/**
	 * Works out how far to scroll so the focused entry comes into view in the given direction.
	 */
	public void computeScroll(int direction) {
		int delta=0;
		int bottom=(screenHeight>>1)+20;

		// hitAreas holds all four entries only after layoutScreen has run for the question state.
		if (focusIndex>=0 && focusIndex<=3) {
			delta = GameApp.quizTitle.getHeight()+6-scrollY+hitAreas[focusIndex].top-bottom;
			scrollDelta=delta;

			// A scroll starts only when its direction matches the key that moved focus; otherwise
			// no animation is requested.
			if (delta<0 && direction==-1) {
				scrollState=-1;

				if (scrollY+delta<0) {
					scrollDelta=-scrollY;
				}
			} else if (delta>0 && direction==1) {
				scrollState=1;

				if (scrollY+delta>maxScrollY) {
					scrollDelta=maxScrollY-scrollY;
				}
			} else {
				scrollState=0;
			}
		}
	}

	/**
	 * Runs the scroll animation and the countdown check. While scrollDelta is non-zero it takes 6
	 * pixels off per call; then the velocity ramps by one toward plus or minus 12 in the set
	 * direction, or decays by one toward zero once the direction is cleared.
	 */
	public void onKeyDown(int keyCode) {
		GameApp.removeExpiredMessages();

		if (scrollDelta!=0) {
			// adjust scroll position
			if (scrollState==1) {
				scrollDirection=1;
				scrollVelocity=6;

				// For example, scrollDelta 20 becomes 14 here, and the velocity then rises to 7
				// below, so scrollY moves by 7 this call.
				scrollDelta-=scrollVelocity;

				if (scrollDelta<=0) {
					scrollDelta=0;
					scrollState=0;
					scrollDirection=0;
				}
			} else if (scrollState==-1) {
				scrollDirection=-1;
				scrollVelocity=-6;

				scrollDelta-=scrollVelocity;

				if (scrollDelta>=0) {
					scrollDelta=0;
					scrollState=0;
					scrollDirection=0;
				}
			}
		}

		if (scrollDirection==1 && scrollVelocity<12) {
			scrollVelocity++;
		} else if (scrollDirection==-1 && scrollVelocity>-12) {
			scrollVelocity--;
		} else if (scrollDirection==0 && scrollVelocity!=0) {
			if (scrollVelocity<0) {
				scrollVelocity++;
			} else {
				scrollVelocity--;
			}
		}

		scrollY+=scrollVelocity;

		// Both bounds are applied after the move, keeping scrollY between 0 and maxScrollY.
		if (scrollY<0) {
			scrollY=0;
		}

		if (scrollY>maxScrollY) {
			scrollY=maxScrollY;
		}

		// The countdown is checked on these calls, and only while the question is open and not yet
		// at 100.
		if (state==0 && timed) {
			if (timerPercent<100) {
				updateTimer();
			}
		}
	}

	/**
	 * Actual onscreen rendering method.
	 */
	public void renderFrame(Graphics g, int width, int height) {
		// Draws nothing while the images are released.
		if (!assetsLoaded) {
			return;
		}

		// background
		g.setColor(0x6DAD9F);
		g.fillRect(0, 0, width, height);

		// The background image is pinned to the top when it is taller than the screen, and to the
		// bottom otherwise.
		if (height<GameApp.background.getHeight()) {
			g.drawImage(GameApp.background, 0, 0, Graphics.TOP|Graphics.LEFT);
		} else {
			g.drawImage(GameApp.background, 0, height-GameApp.background.getHeight(), Graphics.TOP|Graphics.LEFT);
		}

		// The content origin is the title height plus 6, moved up by scrollY; onPointerDown and
		// computeScroll use the same origin.
		int y=GameApp.quizTitle.getHeight()+6-scrollY;

		if (state==0) {
			paintQuestionState(g, width, height, y);
		} else if (state==1) {
			paintAnswerState(g, width, height, y);
		} else if (state==2) {
			paintResultState(g, width, height, y);
		}

		if (pointerMode) {
			// Subtraction binds before the shift, so the bar is centred in the scroll area and
			// then moved down 60 pixels.
			y=scrollAreaHeight-GameApp.scrollbarOff.getHeight()>>1;
			y+=60;
			g.drawImage(GameApp.scrollbarOff, width-20, y, Graphics.TOP|Graphics.LEFT);

			if (scrollHint==1) {
				// Only the upper 89 pixels of the lit bar are shown for hint 1, and only the part
				// below for hint 2; onPointerDown splits presses at the same 89 pixel mark.
				g.setClip(width-20, y, 20, 89);
				g.drawImage(GameApp.scrollbarOn, width-20, y, Graphics.TOP|Graphics.LEFT);
				g.setClip(0, 0, width, height);
			} else if (scrollHint==2) {
				g.setClip(width-20, y+89, 20, height);
				g.drawImage(GameApp.scrollbarOn, width-20, y, Graphics.TOP|Graphics.LEFT);
				g.setClip(0, 0, width, height);
			}
		}

		// top menu
		if (timed && (state==0 || state==1)) {
			g.drawImage(countdownTitleImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			// The progress bar is clipped to timerPercent of its width; for example, a 120 pixel
			// bar at 45 shows 54 pixels.
			g.setClip(70, 41, timerPercent*progressBarImage.getWidth()/100, progressBarImage.getHeight());
			g.drawImage(progressBarImage, 70, 41, Graphics.TOP|Graphics.LEFT);
			g.setClip(0, 0, width, height);
		} else {
			g.drawImage(GameApp.quizTitle, 0, 0, Graphics.TOP|Graphics.LEFT);
		}

		if (GameApp.menuBar!=null) {
			g.drawImage(GameApp.menuBar, 0, height-GameApp.menuBar.getHeight(), Graphics.TOP|Graphics.LEFT);
		}

		if (menuOpen) {
			paintMenu(g);

			drawLeftSoftkey(g, UiLabels.labelSelect, GameApp.menuFont);
			drawRightSoftkey(g, UiLabels.labelCancel, GameApp.menuFont);
		} else {
			if (state==0) {
				drawLeftSoftkey(g, UiLabels.labelSelect, GameApp.menuFont);
			} else if (state==1) {
				drawLeftSoftkey(g, UiLabels.labelNextQuestion, GameApp.menuFont);
			} else if (state==2) {
				// The Next Round softkey is shown only when the round qualified, matching the
				// check in nextRound.
				if (correctList.size()>=5) {
					drawLeftSoftkey(g, UiLabels.labelNextRound, GameApp.menuFont);
				}
			}
			drawRightSoftkey(g, UiLabels.labelOptions, GameApp.menuFont);
		}

		// paint messages
		GameApp.drawMessages(g);
	}

	/**
	 * Vertical steps here must stay in line with layoutScreen; the round number and question index
	 * are shown counting from one.
	 */
	public void paintQuestionState(Graphics g, int width, int height, int y) {
		if (roundType==0) {
			GameApp.menuFont.drawString(g, "Round "+(roundNumber+1)+" - Question "+(questionIndex+1), 12, y);
		} else {
			GameApp.menuFont.drawString(g, "Question "+(questionIndex+1), 12, y);
		}

		y+=GameApp.menuFont.getHeight();

		if (roundType==0) {
			GameApp.bodyFont.drawString(g, "Progress: "+correctList.size()+" out of 10 correct", 12, y);
		} else {
			GameApp.bodyFont.drawString(g, "Progress: "+QuestionTracker.getAnsweredCount()+" out of "+QuestionTracker.getTotal()+" correct", 12, y);
		}

		y+=GameApp.bodyFont.getHeight() + 10;

		// question
		for (int i=0; i<questionLines.length; i++) {
			GameApp.bodyFont.drawString(g, questionLines[i], 12, y);
			y+=GameApp.bodyFont.getHeight();
		}

		// answers
		y+=10;

		int h=0;
		// Answers hidden by jokers are skipped, so the rows below them move up, as in
		// layoutScreen.
		for (int i=0; i<3; i++) {
			if ((jokersUsed>=1) && i==jokerFirstIndex) {
				continue;
			}
			if (jokersUsed==2 && i==jokerSecondIndex) {
				continue;
			}

			h=paintAnswerOption(g, answerLines[i], y, (focusIndex==i), (selectedAnswer==i));
			y+=h;
		}

		int x=(contentWidth-buttonSelectedImage.getWidth()) >> 1;
		// Until an answer is chosen the disabled image is drawn and focus cannot show on the
		// button.
		if (noAnswerSelected) {
			g.drawImage(answerButtonDisabledImage, x+8, y+8, Graphics.TOP|Graphics.LEFT);
		} else {
			if (focusIndex==3) {
				g.drawImage(buttonSelectedImage, x, y, Graphics.TOP|Graphics.LEFT);
			}

			// When not pressed, the button is drawn at offset 8 and again at offset 7, so the top
			// copy sits one pixel up and left of the lower one; a pressed button shows only the
			// lower copy.
			if (pressed) {
				g.drawImage(answerButtonImage, x+8, y+8, Graphics.TOP|Graphics.LEFT);
			} else {
				g.drawImage(answerButtonImage, x+8, y+8, Graphics.TOP|Graphics.LEFT);
				g.drawImage(answerButtonImage, x+7, y+7, Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws one answer row and returns the height it takes, the same amount layoutScreen adds for
	 * the row: the highlight image height plus 4.
	 */
	public int paintAnswerOption(Graphics g, String[] lines, int y, boolean marked, boolean checked) {
		int radioAdjustY=4;
		// Subtraction binds before the shift; for example, a 20 pixel radio image and a 14 pixel
		// font give 3, which centres the text on the radio button.
		int textYAdjust=radioOffImage.getHeight()-GameApp.bodyFont.getHeight()>>1;
		if (marked) {
			if (lines.length>1) {
				g.drawImage(radioSelected2Image, 5, y, Graphics.TOP|Graphics.LEFT);
			} else {
				g.drawImage(radioSelectedImage, 5, y, Graphics.TOP|Graphics.LEFT);
			}
		}
		// The radio image shows on when the row is the selected answer, and the highlight shows
		// when the row has focus.
		g.drawImage((checked) ? radioOnImage : radioOffImage, 10+2, y+radioAdjustY, Graphics.TOP|Graphics.LEFT);

		for (int i=0; i<lines.length; i++) {
			GameApp.bodyFont.drawString(g, lines[i], 10+8*4, y+radioAdjustY+textYAdjust);
			y+=GameApp.bodyFont.getHeight();
		}

		if (lines.length>1) {
			return radioSelected2Image.getHeight()+4;
		}

		return radioSelectedImage.getHeight()+4;
	}

	/**
	 * Draws the tick on the correct slot and a cross on the others; with showAnswers false, only
	 * the chosen row is drawn, so a timeout with no choice shows no rows.
	 */
	public void paintAnswerState(Graphics g, int width, int height, int y) {
		String title="Well Done!";
		if (!answeredCorrectly) {
			title="Bad Luck!";
		}
		if (roundType==0) {
			title="Round "+(roundNumber+1)+" - "+title;
		}
		GameApp.menuFont.drawString(g, title, 12, y);

		y+=GameApp.menuFont.getHeight();

		if (roundType==0) {
			GameApp.bodyFont.drawString(g, "Progress: "+correctList.size()+" out of 10 correct", 12, y);
		} else {
			GameApp.bodyFont.drawString(g, "Progress: "+QuestionTracker.getAnsweredCount()+" out of "+QuestionTracker.getTotal()+" correct", 12, y);
		}
		y+=(GameApp.bodyFont.getHeight()+10);

		// question
		for (int i=0; i<questionLines.length; i++) {
			GameApp.bodyFont.drawString(g, questionLines[i], 12, y);
			y+=GameApp.bodyFont.getHeight();
		}

		// answers
		y+=10;

		int textYAdjust=radioOffImage.getHeight()-GameApp.bodyFont.getHeight()>>1;
		int marginTop=4;

		for (int i=0; i<3; i++) {
			if ((!showAnswers && (i!=selectedAnswer)) || ((jokersUsed>=1) && (i==jokerFirstIndex)) || (jokersUsed==2 && i==jokerSecondIndex)) {
				continue;
			}

			if (i==selectedAnswer) {
				if (answerLines[i].length>1) {
					g.drawImage(radioSelected2Image, 5, y, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(radioSelectedImage, 5, y, Graphics.TOP|Graphics.LEFT);
				}
			}

			if (i==correctPosition) {
				g.drawImage(tickImage, 12, y+marginTop, Graphics.TOP|Graphics.LEFT);
			} else {
				g.drawImage(crossImage, 12, y+marginTop, Graphics.TOP|Graphics.LEFT);
			}

			for (int j=0; j<answerLines[i].length; j++) {
				// Each wrapped line is placed by its index, so y moves on only once per answer, by
				// the same step layoutScreen uses.
				GameApp.bodyFont.drawString(g, answerLines[i][j], 10+8*4, y+marginTop+textYAdjust+(j*GameApp.bodyFont.getHeight()));
			}
			if (answerLines[i].length>1) {
				y+=radioSelected2Image.getHeight()+4;
			} else {
				y+=radioSelectedImage.getHeight()+4;
			}
		}

		int x=(contentWidth-buttonSelectedImage.getWidth()) >> 1;
		if (focusIndex==3) {
			g.drawImage(buttonSelectedImage, x, y, Graphics.TOP|Graphics.LEFT);
		}

		if (pressed) {
			g.drawImage(nextQuestionButtonImage, x+8, y+8, Graphics.TOP|Graphics.LEFT);
		} else {
			g.drawImage(nextQuestionButtonImage, x+8, y+8, Graphics.TOP|Graphics.LEFT);
			g.drawImage(nextQuestionButtonImage, x+7, y+7, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Centres the banner and each result line in the content width; the Next Round button appears
	 * only when at least five answers were correct.
	 */
	public void paintResultState(Graphics g, int width, int height, int y) {
		g.drawImage(roundClearImage, (contentWidth-roundClearImage.getWidth()) >> 1, y, Graphics.TOP|Graphics.LEFT);

		y+=roundClearImage.getHeight()+15;

		for (int i=0; i<resultLines.length; i++) {
			GameApp.menuFont.drawString(g, resultLines[i], (contentWidth-GameApp.menuFont.stringWidth(resultLines[i])) >> 1, y);
			y+=GameApp.menuFont.getHeight();
		}

		y+=10;

		if (correctList.size()>=5) {
			int x=(contentWidth-buttonSelectedImage.getWidth()) >> 1;
			if (focusIndex==3) {
				g.drawImage(buttonSelectedImage, x, y, Graphics.TOP|Graphics.LEFT);
			}

			if (pressed) {
				g.drawImage(nextRoundButtonImage, x+8, y+8, Graphics.TOP|Graphics.LEFT);
			} else {
				g.drawImage(nextRoundButtonImage, x+8, y+8, Graphics.TOP|Graphics.LEFT);
				g.drawImage(nextRoundButtonImage, x+7, y+7, Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * While the menu is open, UP and DOWN wrap around its items, FIRE or softkey 1 chooses, and
	 * softkeys 2 and 3 close it and resume the countdown; no other handling runs then.
	 */
	public void onKeyAction(int keyCode, int gameAction, int softKey) {
		if (menuOpen) {
			if (gameAction==Canvas.UP) {
				menuIndex=(menuIndex==0) ? menuItems.size()-1 : menuIndex-1;
			} else if (gameAction==Canvas.DOWN) {
				menuIndex=(menuIndex==menuItems.size()-1) ? 0 : menuIndex+1;
			} else if (gameAction==Canvas.FIRE || softKey==1) {
				selectMenuItem();
			} else if (softKey==2 || softKey==3) {
				menuOpen=false;
				resumeTimer();
			}

			return;
		}

		if (state==0) {
			// focusable entries, minus answers removed by jokers
			boolean valid[]=new boolean[4];
			valid[0]=true;
			valid[1]=true;
			valid[2]=true;
			valid[3]=true;

			if (jokersUsed>=1) {
				valid[jokerFirstIndex]=false;
			}
			if (jokersUsed==2) {
				valid[jokerSecondIndex]=false;
			}

			if (gameAction==Canvas.DOWN) {
				if (focusIndex<3) {
					// find next valid index
					for (int i=focusIndex+1; i<4; i++) {
						if (valid[i]) {
							// the button only takes focus once an answer is selected
							if (i!=3 || selectedAnswer!=-1) {
								focusIndex=i;
							}
							break;
						}
					}

					// computeScroll runs even when focus did not move, and scrolls only if the
					// focused entry lies below the line it measures against.
					computeScroll(1);
				}
			} else if (gameAction==Canvas.UP) {
				// From -1, UP does nothing; DOWN starts the search at slot 0.
				if (focusIndex>0) {
					// find previous valid index
					for (int i=focusIndex-1; i>=0; i--) {
						if (valid[i]) {
							focusIndex=i;
							break;
						}
					}
					computeScroll(-1);
				}
			} else if (gameAction==Canvas.FIRE || softKey==1) {
				// FIRE on an answer selects it at once; on the button it only sets pressed, and
				// the answer is submitted at key release.
				if (focusIndex>=0 && focusIndex<=2) {
					selectedAnswer=focusIndex;
					noAnswerSelected=false;
				} else if (focusIndex==3 && !noAnswerSelected) {
					pressed=true;
				}
			} else if (softKey==3 || softKey==2) {
				openMenu();
			}
		} else if (state==1) {
			if (gameAction==Canvas.DOWN) {
				// On the result and summary screens, arrow keys start a continuous scroll from
				// rest, which onKeyDown speeds up.
				scrollVelocity=0;
				scrollDirection=1;
			} else if (gameAction==Canvas.UP) {
				scrollVelocity=0;
				scrollDirection=-1;
			} else if (gameAction==Canvas.FIRE || softKey==1) {
				pressed=true;
			} else if (softKey==3 || softKey==2) {
				openMenu();
			}
		} else if (state==2) {
			if (gameAction==Canvas.DOWN) {
				scrollVelocity=0;
				scrollDirection=1;
			} else if (gameAction==Canvas.UP) {
				scrollVelocity=0;
				scrollDirection=-1;
			} else if (gameAction==Canvas.FIRE || softKey==1) {
				pressed=true;
			} else if (softKey==3 || softKey==2) {
				openMenu();
			}
		}
	}

	/**
	 * Completes a press started in onKeyAction; in state 2, nextRound ignores it unless the round
	 * qualified.
	 */
	public void onKeyRelease(int keyCode, int gameAction, int softKey) {
		if (pressed) {
			pressed=false;
			if (state==0) {
				submitAnswer();
			} else if (state==1) {
				nextQuestion();
			} else if (state==2) {
				nextRound();
			}
		}
	}

	public void onPointerDown(int x, int y) {
		if (!pointerMode) {
			return;
		}

		int left=0, top=0;

		if (menuOpen) {
			// check which menu item is pressed
			int itemWidth = 200;
			int itemHeight = GameApp.menuFont.getHeight() + 16;
			int menuHeight = itemHeight * menuItems.size() + 6;
			left=(screenWidth-itemWidth) / 2;
			top=((screenHeight-menuHeight) / 2)+3;
			for (int i=0, l=menuItems.size();i<l;i++) {
				if (x>=left && x<=left+itemWidth && y>=top && y<=top+itemHeight) {
					if (menuIndex==i) {
						selectMenuItem();
					} else {
						menuIndex=i;
					}
					return;
				}

				top+=itemHeight;
			}
			return;
		}

		left=0;
		top=GameApp.quizTitle.getHeight()+6;

		// A press in the 20 pixel scrollbar strip scrolls up above the 89 pixel split and down
		// below it, until onPointerUp clears the direction.
		if (x>=screenWidth-20) {
			if (y<=60+((scrollAreaHeight-GameApp.scrollbarOff.getHeight())>>1)+89) {
				scrollHint=1;
				scrollDirection=-1;
			} else {
				scrollHint=2;
				scrollDirection=1;
			}
		}

		if (state==0) {
			for (int i=0; i<hitAreas.length; i++) {
				// Hit areas are tested with the offset renderFrame draws from, so scrolling is
				// taken into account.
				if (hitAreas[i].contains(x, y, left, top-scrollY)) {
					if (i>=0 && i<=2) {
						// A first tap focuses an answer and scrolls toward it; a second tap on the
						// focused answer selects it.
						if (i==focusIndex) {
							selectedAnswer=focusIndex;
							noAnswerSelected=false;
						} else {
							if (i<focusIndex) {
								focusIndex=i;
								computeScroll(-1);
							} else {
								focusIndex=i;
								computeScroll(1);
							}
						}
					} else if (i==3 && !noAnswerSelected) {
						pressed=true;
						focusIndex=3;
					}
				}
			}
			return;
		}

		if (state==1) {
			if (hitAreas[3].contains(x, y, left, top-scrollY)) {
				pressed=true;
				focusIndex=3;
			}
			return;
		}

		if (state==2) {
			if (hitAreas[3].contains(x, y, left, top-scrollY)) {
				pressed=true;
				focusIndex=3;
			}
			return;
		}
	}

	/**
	 * Releasing stops any pointer scroll, leaving the velocity to decay in onKeyDown, and
	 * completes a press the same way key release does.
	 */
	public void onPointerUp(int x, int y) {
		scrollHint=0;
		scrollDirection=0;
		if (pressed) {
			pressed=false;
			if (state==0) {
				submitAnswer();
			} else if (state==1) {
				nextQuestion();
			} else if (state==2) {
				nextRound();
			}
		}
	}

	/**
	 * Shades the whole canvas with a tile repeated every 48 by 64 pixels, then draws a centred
	 * rounded panel; the highlighted item gets a dark bar and menuFont, the others highlightFont.
	 */
	public void paintMenu(Graphics g) {
		int itemHeight=16;
		int itemWidth=200;
		int menuHeight=(itemHeight+GameApp.menuFont.getHeight())*menuItems.size()+6;
		int menuX=(screenWidth-itemWidth)/2;
		int menuY=(screenHeight-menuHeight)/2;

		// -----------------------------------------------------------------
		// bg

		for (int n=0; n<getWidth(); n+=48) {
			for (int m=0; m<getHeight(); m+=64) {
				g.drawImage(Resources.menuShadeTile, n, m, Graphics.TOP|Graphics.LEFT);
			}
		}

		g.setColor(0x666666);
		g.fillRoundRect(menuX, menuY, itemWidth, menuHeight, 14, 14);
		g.setColor(0x333333);

		int menuTop=menuY+3;
		String s = null;
		for (int j=0; j<menuItems.size(); j++) {
			s=(String) menuItems.elementAt(j);
			if (j==menuIndex) {
				g.fillRoundRect(menuX+3, menuTop, itemWidth-6, itemHeight+GameApp.menuFont.getHeight(), 14, 14);
				GameApp.menuFont.drawString(g, s, (getWidth()-GameApp.menuFont.stringWidth(s)) / 2, menuTop + 7);
			} else {
				GameApp.highlightFont.drawString(g, s, (getWidth()-GameApp.highlightFont.stringWidth(s)) / 2, menuTop + 7);
			}
			// Each item moves down by 16 pixels plus the font height, the step onPointerDown uses
			// for hit testing.
			menuTop+=(itemHeight+GameApp.menuFont.getHeight());
		}
	}
}
