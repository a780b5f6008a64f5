/*
 * Drives a career race through its controls, hazards and menus, with the steps run in name order
 * and sharing the race in a static field. Steps 1 to 3 act on the race that step 1 opens, step 4
 * leaves it for the main menu, and step 5 starts a fresh race to count laps. Hazards are set by
 * writing the race's fields on the event thread and reading the effect after the frame that run
 * lets paint.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 8 and 11: the race's controls, contact, laps, the pause screen and the in-race menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends GameHarness {

	static RaceGame race;

	/** Moves every missile and mine 100 points ahead, so that only the ones a step places can hit. */
	static void clearAhead() {
		// Moves five missiles and five mines; wrapIndex wraps trackPos + 100 back into the track's
		// index range.
		for (int i = 0; i < 5; i++) {
			race.missiles[i].worldIndex = TrackRenderer.wrapIndex(race.player.trackPos + 100);
			race.mines[i].worldIndex = TrackRenderer.wrapIndex(race.player.trackPos + 100);
		}
	}

	@Test
	public void step1_afterTheCountdownTheCarSteersBrakesAndTakesNitroOverTenGauge() throws Exception {
		toMainMenu();
		race = toCareerRace(0, 0);
		press(-5);
		assertEquals("keys wait for the countdown", 0, RaceGame.nitroTimer);
		int[] lapDigit = { -1 };
		// The lap digit is the source x of the queue entry with image 78 drawn at x 225; 0 is its
		// frame for lap 1.
		run(() -> {
			for (int i = 0; i < SpriteRenderer.QUEUE_SIZE; i++) {
				if (SpriteRenderer.imageIndex[i] == 78 && SpriteRenderer.posX[i] == 225) {
					lapDigit[0] = SpriteRenderer.srcX[i];
				}
			}
		});
		assertEquals("before the start line the HUD shows lap 1", 0, lapDigit[0]);
		assertEquals("the heading of a long stretch", 53, TrackRenderer.atan2Deg(120, 160));
		waitForCountdown();
		frames(10);
		// Holding -3 for 8 frames sets mode 1 and steerLeft, and the release clears both at once.
		int lateral = race.player.lateral;
		run(() -> GameCanvas.instance.keyPressed(-3));
		frames(8);
		assertEquals(1, race.player.mode);
		assertTrue(RaceGame.steerLeft);
		run(() -> GameCanvas.instance.keyReleased(-3));
		assertEquals(0, race.player.mode);
		assertFalse(RaceGame.steerLeft);
		assertTrue("left moves the car left", race.player.lateral < lateral - 20);
		lateral = race.player.lateral;
		hold(54, 8);
		assertTrue("right moves it back", race.player.lateral > lateral + 20);
		run(() -> GameCanvas.instance.keyPressed(-2));
		frames(3);
		assertTrue(RaceGame.braking);
		assertTrue("the brake halves the speed", race.player.speed <= 2);
		run(() -> GameCanvas.instance.keyReleased(-2));
		assertFalse(RaceGame.braking);
		// Gauge 10 refuses nitro and 11 allows it, so nitro needs more than 10. clearAhead keeps
		// hazards from changing the gauge or speed meanwhile.
		run(() -> {
			clearAhead();
			race.player.gauge = 10;
		});
		press(-1);
		assertEquals("no nitro at 10 gauge", 0, RaceGame.nitroTimer);
		run(() -> race.player.gauge = 11);
		press(50);
		assertTrue(RaceGame.nitroTimer > 25);
		assertTrue("nitro speeds the car up", race.player.speed > race.player.topSpeed);
		assertTrue("nitro drains the gauge", race.player.gauge < 11);
		waitFor("the nitro to end", () -> RaceGame.nitroTimer == 0, 5000);
	}

	@Test
	public void step2_missilesAreForCarsOneAndThreeAndFlightForCarsTwoAndThree() throws Exception {
		// For each car 0 to 3, 48 fires and 49 takes off; the second 49 lands, so the next car
		// starts on the ground.
		for (int car = 0; car < 4; car++) {
			int chosen = car;
			run(() -> {
				race.player.animSet = (byte) chosen;
				race.firedMissile.hidden = true;
				RaceGame.flying = 0;
			});
			press(48);
			assertEquals("missile for car " + car, car == 1 || car == 3, !race.firedMissile.hidden);
			press(49);
			assertEquals("flight for car " + car, car == 2 || car == 3, RaceGame.flying == 1);
			press(49);
			assertEquals(0, RaceGame.flying);
		}
	}

	@Test
	public void step3_missilesMinesRivalsAndMarkersHitUnlessTheCarFlies() throws Exception {
		Spark missile = race.missiles[0];
		Runnable placeMissile = () -> {
			missile.worldIndex = TrackRenderer.wrapIndex(race.player.trackPos + 1);
			missile.lateral = race.player.lateral;
		};
		run(() -> {
			clearAhead();
			RaceGame.flying = 1;
		});
		int health = race.player.health;
		run(placeMissile);
		assertEquals("a flying car is not hit", health, race.player.health);
		run(() -> RaceGame.flying = 0);
		run(placeMissile);
		assertEquals("a missile costs 10 health", health - 10, race.player.health);
		assertTrue("and moves on ahead", TrackRenderer.wrapIndex(missile.worldIndex - race.player.trackPos) > 30);

		run(() -> {
			race.player.gauge = 98;
			race.mines[0].worldIndex = TrackRenderer.wrapIndex(race.player.trackPos + 1);
			race.mines[0].lateral = race.player.lateral;
		});
		// Two frames may span one or more ticks in the mine's range, so only a multiple of 10 is
		// checked.
		frames(2);
		int lost = 98 - race.player.gauge;
		assertTrue("a mine costs 10 gauge each tick in its range", lost >= 10 && lost % 10 == 0);

		health = race.player.health;
		Racer rival = race.rivals[0];
		// State 0, with the rival at the car's track position and 10 points to one side, makes a
		// side contact.
		run(() -> {
			clearAhead();
			rival.trackPos = race.player.trackPos;
			rival.lateral = race.player.lateral + 10;
			rival.state = 0;
		});
		assertEquals("side contact costs 5 health", health - 5, race.player.health);
		assertTrue("and pushes the cars apart", rival.lateral - race.player.lateral > 60);
		run(() -> {
			rival.trackPos = race.player.trackPos;
			rival.lateral = race.player.lateral - 10;
			rival.state = 0;
		});
		assertTrue("from either side", race.player.lateral - rival.lateral > 60);

		// With steerOffset -110 and a marker at the car's own index, the car's lateral ends below
		// 80.
		run(() -> {
			TrackRenderer.steerOffset = -110;
			race.obstacles[0].index = race.player.trackPos;
		});
		assertTrue("a roadside marker pushes the car back from the edge", race.player.lateral < 80);
	}

	@Test
	public void step4_theRacePausesAndItsMenuResumesHelpsAndLeaves() throws Exception {
		press(-7);
		assertEquals(9, GameCanvas.state);
		int position = TrackRenderer.playerIndex;
		frames(5);
		assertEquals("the race stands still", position, TrackRenderer.playerIndex);
		press(-7);
		assertEquals(7, GameCanvas.state);
		press(-6);
		assertEquals(3, GameCanvas.state);
		// The in-race menu has four items and opens at 0: -2, 56 and -1 go 0 to 1 to 2 to 1, then
		// two 50s go 1 to 0 to 3.
		press(-2, 56, -1);
		assertEquals(1, GameCanvas.cursor);
		press(50, 50);
		assertEquals("wraps to the last item", 3, GameCanvas.cursor);
		// Two -2s go 3 to 0 to 1, and -5 picks item 1. Each return reopens the menu at 0, so two
		// -2s reach item 2, and a single 50 wraps to item 3.
		press(-2, -2, -5);
		frames(1);
		assertEquals("游戏帮助", 5, GameCanvas.state);
		press(-7);
		assertEquals(3, GameCanvas.state);
		press(-6);
		frames(1);
		assertEquals("返回游戏", 7, GameCanvas.state);
		press(-6, -2, -2, 53);
		frames(1);
		assertEquals("游戏关于", 6, GameCanvas.state);
		press(-7, 50, -5);
		frames(1);
		assertEquals("回主菜单", 2, GameCanvas.state);
	}

	@Test
	public void step5_lapsCountAtTheStartLineAndOneTooManyEndsTheRace() throws Exception {
		race = toCareerRace(0, 0);
		waitForCountdown();
		assertEquals(0, race.player.laps);
		waitFor("the start line", () -> race.player.laps == 1, 5000);
		frames(20);
		// Jumping to four points before the end makes the car cross the start line again.
		run(() -> TrackRenderer.playerIndex = TrackRenderer.points.length - 4);
		frames(5);
		assertEquals("no second lap within 100 frames", 1, race.player.laps);
		assertEquals(7, GameCanvas.state);
		// Clearing waitTicks lets the next crossing count, so lap 2 ends the race.
		run(() -> race.player.waitTicks = 0);
		run(() -> TrackRenderer.playerIndex = TrackRenderer.points.length - 4);
		waitForState(24, 2000);
		assertEquals(2, race.player.laps);
	}
}
