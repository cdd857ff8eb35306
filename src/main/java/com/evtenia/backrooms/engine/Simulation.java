/*
 * Runs a fixed-step 120 Hz simulation of a player body together with the creature Clark, statue
 * and redhead figures, blood, debris and water ripples, and saves and loads checkpoints for voxel
 * maps. update collects frame time and calls tick, which moves the player with per-axis collision
 * sweeps, tracks stamina and sprinting, and records safe positions for recovery from falls into
 * the void. After that it runs Clark's perception, route following, attack and grab phases, then
 * the figures. In shared sessions one actor-owning instance steps Clark and the figures against
 * each participant body, copying that body's fields in with importParticipant before the step and
 * back with exportParticipant after it. A client that has accepted a remote snapshot stops ticking
 * and instead blends between two snapshots. Events wait in a queue capped at 128 until drainEvents
 * takes them.
 */
package com.evtenia.backrooms.engine;

import com.evtenia.backrooms.engine.imported.ImportedGameplay;
import com.evtenia.backrooms.engine.net.SharedSessionSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

public final class Simulation {
	/**
	 * True for the public constructor and false for sharedPlayerBody. When false, tick never
	 * updates Clark, statues, figures or notices, and the shared actor methods either throw or do
	 * nothing.
	 */
	private final boolean ownsActors;
	private boolean sharedBodyLocked;
	/**
	 * Set by the first accepted remote snapshot and never cleared here. From then on update
	 * returns at once, and presentation comes only from the snapshots.
	 */
	private boolean externalAuthority;
	/**
	 * Used only while externalAuthority is set, so clarkHoldingPlayer reports a hold just on the
	 * body that is the grab's victim.
	 */
	private boolean sharedLocalVictim;
	/**
	 * The two newest snapshots; updateRemotePresentation blends from remotePrevious toward
	 * remoteNext as remoteBlend rises from 0 to 1.
	 */
	private SharedSessionSnapshot remotePrevious;
	private SharedSessionSnapshot remoteNext;
	private UUID remotePlayer;
	private double remoteBlend;
	/**
	 * The fixed tick length. Many per-tick increments below are per-second rates multiplied by it:
	 * 0.08175 per tick is 9.81 per second, and 1 - exp(-0.0416667) is a rate of 5 per second.
	 */
	public static final double STEP = 1.0 / 120.0;
	public static final double RADIUS = 0.28;
	public static final double STAND_HEIGHT = 1.78;
	public static final double CRAWL_HEIGHT = 0.90;
	public static final double MAX_STEP_HEIGHT = 0.24;
	public static final double GRAVITY = 9.81;
	public static final double JUMP_VELOCITY = 4.6;
	public static final double CLARK_ANTICIPATION_SECONDS = 0.75;
	public static final double CLARK_BITE_SECONDS = 2.541667;
	public static final double CLARK_THROW_RELEASE_SECONDS = 1.1;
	public static final double CLARK_THROW_SECONDS = 1.45;
	public static final double CLARK_GRIP_DISTANCE = 1.22;
	public static final double CLARK_ATTACK_REACH = 1.65;
	public static final double GRAB_VIEW_TURN_RATE = 4.2;
	public static final double GRAB_VIEW_RESPONSE = 8.0;
	public static final double CLARK_HEIGHT = 2.65;
	public static final double CLARK_FORWARD_YAW = 0.0;
	public static final double CLARK_CLEARANCE = 2.74;
	public static final double CLARK_RADIUS = 0.56;
	public static final double CLARK_WALK_RADIUS = 0.92;
	public static final double CLARK_LEADING_OFFSET = 0.36;
	public static final double CLARK_CROUCH_HEIGHT = 2.30;
	public static final double CLARK_STRIDE = 1.8271712381041665;
	public static final double CLARK_SPEED = 2.85;
	public static final double CLARK_BURST_SPEED = 4.55;
	public static final double CLARK_SPAWN_X = 87.5;
	public static final double CLARK_SPAWN_Z = 74.5;
	public static final double SPRINT_SECONDS = 8.0;
	public static final double STAMINA_RECOVERY = 0.18;
	public static final double DOUBLE_SPRINT_SECONDS = 1.6;
	public static final double DOUBLE_SPRINT_COOLDOWN = 6.0;
	public static final double DOUBLE_SPRINT_SPEED = 6.45;
	public static final double CLARK_SIGHT_RANGE = 18.0;
	public static final double CLARK_SIGHT_MEMORY = 22.0;
	public final World world;
	/**
	 * Told the player's position, health and time each tick, but only on an actor-owning instance
	 * (see tick and sharedObserve).
	 */
	public final FloorBirdFall floorBird = new FloorBirdFall();
	public double x, y, z, yaw, pitch;
	public double vx, vy, vz;
	public double time;
	public boolean onGround, crouching, flashlight, clarkAwake, generatorOn, televisionOn;
	public boolean finished = false;
	public double clarkX = CLARK_SPAWN_X, clarkY = 1.0, clarkZ = CLARK_SPAWN_Z, clarkYaw;
	/**
	 * A value of -1 means no attack is winding up; 0 or more counts seconds of the wind-up until
	 * CLARK_ANTICIPATION_SECONDS. clarkGrabTime uses the same -1 convention.
	 */
	public double clarkAttackTime = -1.0;
	public double clarkWalkTime;
	public boolean clarkMoving;
	public boolean clarkTurning;
	private double clarkPostureUntil;
	private double clarkRecognitionCooldown;
	/**
	 * 0 is upright. 1 is crouched: set when a body of CLARK_RADIUS doesn't fit at CLARK_CLEARANCE.
	 * 2 is sideways: it fits at CLARK_RADIUS but not at CLARK_WALK_RADIUS, and clarkModelYaw turns
	 * the model by -π/2.
	 */
	public int clarkPosture;
	public double stamina = 1, clarkChaseTime;
	public boolean sprinting;
	public boolean doubleSprinting;
	private double doubleSprintRemaining;
	private double doubleSprintCooldown;
	private double lastSprintPress = Double.NEGATIVE_INFINITY;
	private double staminaRecoveryDelay;
	private boolean sprintExhausted;
	public double health = 100;
	public double clarkGrabTime = -1.0;
	public double deadTime;
	public double cameraRoll, cameraFovOffset;
	public double cameraBobY, cameraSwayX, cameraPitchOffset, cameraWalkRoll, cameraStairOffset;
	private final LocomotionCamera locomotionCamera = new LocomotionCamera();
	/**
	 * 0 or 1 alternate with clarkAttackCount (1 is the throw). 2 is chosen whenever health is 25
	 * or less when the attack lands, and it deals 100 damage.
	 */
	public int clarkAttackVariant;
	public float damageFlash;
	public boolean headDetached;
	private double detachedViewDrop;
	private int clarkAttackCount;
	private boolean grabDamaged;
	private boolean throwImpactPending;
	private double damageCooldown;
	private double throwImpulseTime;
	/**
	 * Capped at 64 drops by hurt, which removes the oldest first; bloodMarks is capped at 24 the
	 * same way in updateBlood.
	 */
	public final List<BloodDrop> blood = new ArrayList<>(64);
	public final List<BloodMark> bloodMarks = new ArrayList<>(24);
	public record BloodMark(double x, double y, double z, double nx, double ny, double nz,
			double size, double until) {}
	private final SurfaceSweep surfaceSweep = new SurfaceSweep();
	public float scareFlash;

	/**
	 * One blood particle. It lives 2 s unless it hits a surface first, and size scales the stain
	 * it leaves.
	 */
	public static final class BloodDrop {
		public double x, y, z, vx, vy, vz, life = 2.0, size;
	}

	/**
	 * Runtime state of one figure prop. phase 0 waits, 1 pauses, 2 lunges or chases, and 3 returns
	 * home. home keeps the spawn placement. returnPath is a breadcrumb trail filled only by
	 * redhead figures.
	 */
	public static final class StillLife {
		public final World.Prop home;
		public double x, y, z, yaw, clock, cooldown, targetX, targetZ;
		public double attackCooldown;
		public int phase;
		private final ArrayDeque<SurfaceNavigation.Point> returnPath = new ArrayDeque<>();
		StillLife(World.Prop p) {
			home = p;
			x = p.x();
			y = p.y();
			z = p.z();
			yaw = p.yaw();
		}
	}

	public final List<StillLife> stillLives = new ArrayList<>();
	public final Set<String> collected = Set.of();
	public final List<Debris> debris = new ArrayList<>(64);
	public static final double WATER_RIPPLE_LIFETIME = 3.6;
	public final List<WaterRipple> waterRipples = new ArrayList<>(8);
	/**
	 * started is a simulation time; updateWaterRipples drops a ripple once WATER_RIPPLE_LIFETIME
	 * has passed since then.
	 */
	public record WaterRipple(double x, double z, double started, float strength) {}
	/**
	 * Fixed seed, so each new instance produces the same sequence of blood spray and debris.
	 */
	private final SplittableRandom debrisRandom = new SplittableRandom(0x504B464CL);
	/**
	 * Bounded at 128 by event and enqueueRemoteEvent; anything emitted while it is full is
	 * dropped.
	 */
	private final ArrayDeque<Event> events = new ArrayDeque<>();
	private final ArrayDeque<SurfaceNavigation.Point> clarkPath = new ArrayDeque<>();
	private SurfaceNavigation navigation;
	private SurfaceNavigation.Search clarkSearch;
	private int navigationSearchCount;
	/**
	 * NaN means no route target has been chosen yet. The target delta in updateClark then comes
	 * out non-finite, which forces a new search.
	 */
	private double clarkTargetX = Double.NaN;
	private double clarkTargetY, clarkTargetZ;
	private double clarkStalledSeconds;
	private int clarkPlacementRecoveries;
	/**
	 * Reset to 160 by update and beginSharedFrame. Clark's route search takes up to 40 expansions
	 * per tick from it and the presence search up to 24, so search work per frame stays bounded.
	 */
	private int navigationWorkRemaining;
	private int navigationExpandedThisUpdate;
	private boolean encountersEnabled = true;
	private boolean clarkHasVisual;
	private boolean playerHasClarkVisual;
	/**
	 * Tangent of half the horizontal field of view; the default is 78°, about 0.81.
	 */
	private double playerViewTangent = Math.tan(Math.toRadians(78.0) * 0.5);
	private double playerViewAspect = 16.0 / 9.0;
	private double clarkDisplayedHeading;
	private double clarkHeadingFrom;
	private double clarkHeadingTarget;
	private double clarkHeadingElapsed;
	private double clarkHeadingDuration = 0.16;
	/**
	 * Integer.MIN_VALUE tells updateClarkLookHeading to snap the heading instead of blending;
	 * respawn and load set it back to this.
	 */
	private int clarkHeadingAnimation = Integer.MIN_VALUE;
	private int clarkHeadingOrder;
	/**
	 * NaN means Clark has no memory of where the player was; clearClarkPerception restores it.
	 */
	private double clarkLastSeenX = Double.NaN;
	private double clarkLastSeenY, clarkLastSeenZ;
	private double clarkUnseenTime;
	private double clarkDetectionTime;
	private double clarkPatrolWait = 2.0;
	private double nextClarkSmoothing;
	private boolean clarkRouteIsPatrol;
	private final ArrayDeque<SurfaceNavigation.Point> clarkTravelHistory = new ArrayDeque<>();
	private int clarkRouteFailures;
	private double presenceClock;
	private double presenceAway;
	private double presenceCooldown;
	private int presenceCandidate;
	private int presenceRelocations;
	/**
	 * Last position where Clark was confirmed on supported ground; maintainClarkPresence puts
	 * Clark back here if he is found unsupported.
	 */
	private SurfaceNavigation.Point lastSupportedClark;
	private SurfaceNavigation.Point presencePoint;
	private SurfaceNavigation.Search presenceSearch;
	private SurfaceNavigation presenceNavigation;
	private double presenceGoalX, presenceGoalZ;
	private record SafePosition(double time, double x, double y, double z, double yaw, double pitch,
			boolean crouching) {}
	/**
	 * Holds up to 41 samples taken at least 0.2 s apart, so roughly the last 8 s of grounded
	 * positions.
	 */
	private final ArrayDeque<SafePosition> safePositions = new ArrayDeque<>();
	private double safeStableSeconds;
	private double nextSafeSample;
	private double nextFallProbe;
	private int voidRecoveries;
	/**
	 * accumulator holds frame time not yet used by a tick. nextRepath is a countdown in seconds.
	 * scareCooldown and interactionCooldown are timers that count down toward 0.
	 */
	private double accumulator, stepDistance, nextRepath, scareCooldown, interactionCooldown,
			ambientClock;
	private boolean jumpHeld, jumpRequested;
	private boolean wasInWater;
	private double rippleDistance;
	private String lastRegion = "";
	/**
	 * Keyed by the prop's index in world.props, so each statue fires once per load or session.
	 */
	private final Set<Integer> triggeredStatues = new HashSet<>();
	/**
	 * Keyed by the model name, so two signs that share a model count as one discovery.
	 */
	private final Set<String> discoveredNotices = new HashSet<>();
	private boolean televisionActivated;
	private World.PointLight televisionLight;
	public record Input(double forward, double strafe, boolean jump, boolean sprint, boolean crouch) {
		public static final Input NONE = new Input(0, 0, false, false, false);
	}

	public record Event(String type, String id, String message, double x, double y, double z,
			float volume) {}
	/**
	 * previous* is the last empty cell the ray passed through before the solid one; distance is
	 * measured along the normalised ray to where it enters the hit cell.
	 */
	public record RayHit(int x, int y, int z, int previousX, int previousY, int previousZ,
			int material, double distance) {}

	/**
	 * One debris chunk. updateDebris moves it with gravity and per-axis bounces until life runs
	 * out.
	 */
	public static final class Debris {
		public double x, y, z, yaw, size, vx, vy, vz, life = 3.0, angularVelocity;
		public final int material;
		public Debris(double x, double y, double z, double size, int material) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.size = size;
			this.material = material;
		}
	}

	public Simulation(World world) {
		this(world, true);
	}

	/**
	 * Builds a body that owns no actors: Clark and the figures are never initialised, and
	 * encounters stay disabled.
	 */
	public static Simulation sharedPlayerBody(World world) {
		return new Simulation(world, false);
	}

	/**
	 * encountersEnabled needs ownsActors, and on an imported map it also needs imported gameplay
	 * that has Clark. Clark is placed before navigation is built, and posture and heading are set
	 * last because both use navigation and the current yaw.
	 */
	private Simulation(World world, boolean ownsActors) {
		this.ownsActors = ownsActors;
		this.world = Objects.requireNonNull(world);
		x = world.spawnX;
		y = world.spawnY;
		z = world.spawnZ;
		if (world.imported()) encountersEnabled = world.importedGameplay.hasClark();
		encountersEnabled &= ownsActors;
		if (ownsActors) {
			resetClarkPosition();
			for (var prop : world.props) if (isStillLife(prop)) stillLives.add(new StillLife(prop));
			ensureClarkNavigation();
			updateClarkPosture();
			updateClarkLookHeading();
		}
	}

	/**
	 * Eye height is 1.62 m standing or 0.74 m crouched, lowered by detachedViewDrop after a
	 * decapitation.
	 */
	public double eyeY() { return y + (crouching ? 0.74 : 1.62) - detachedViewDrop; }

	public double bodyHeight() { return crouching ? CRAWL_HEIGHT : STAND_HEIGHT; }

	/**
	 * A throw (variant 1) stops counting as a hold once grabDamaged marks the release. Under
	 * external authority only the local victim is held.
	 */
	public boolean clarkHoldingPlayer() {
		return (!externalAuthority || sharedLocalVictim) && clarkGrabTime >= 0
				&& (clarkAttackVariant != 1 || !grabDamaged);
	}

	public int fuseCount() { return 0; }
	public String objectiveText() { return ""; }
	public int navigationSearchCount() { return navigationSearchCount; }
	public double clarkStalledSeconds() { return clarkStalledSeconds; }
	public int clarkRoutePoints() { return clarkPath.size(); }
	public boolean clarkSearching() { return clarkSearch != null; }
	public int clarkPlacementRecoveries() { return clarkPlacementRecoveries; }
	public int clarkPresenceRelocations() { return presenceRelocations; }
	public int clarkPatrolCells() { return navigation == null ? 0 : navigation.visitedPatrolCells(); }

	/**
	 * Asks navigation to traverse from Clark's position to itself. Clark counts as supported when
	 * the resulting height is within 2.5 cm of his own.
	 */
	public boolean clarkPlacementSupported() {
		ensureClarkNavigation();
		var support = navigation.traverse(clarkX, clarkY, clarkZ, clarkX, clarkZ);
		return support != null && Math.abs(support.y() - clarkY) < 0.025;
	}

	public int navigationExpandedThisUpdate() { return navigationExpandedThisUpdate; }
	public int voidRecoveryCount() { return voidRecoveries; }
	public int safePositionCount() { return safePositions.size(); }

	public boolean clarkSeesPlayer() { return encountersEnabled && health > 0 && clarkHasVisual; }
	public boolean playerSeesUnawareClark() {
		return encountersEnabled && health > 0 && !clarkAwake && clarkGrabTime < 0
				&& playerHasClarkVisual;
	}

	/**
	 * Settings that are out of range are ignored. Example: 90° with aspect 16/9 gives a horizontal
	 * tangent of 1.0, and a vertical limit of 1.0 / 1.78 = 0.56 in sharedPlayerSeesUnaware.
	 */
	public void setPlayerView(double horizontalFovDegrees, double aspect) {
		if (!Double.isFinite(horizontalFovDegrees) || !Double.isFinite(aspect)
				|| horizontalFovDegrees <= 1.0 || horizontalFovDegrees >= 179.0
				|| aspect <= 0.05 || aspect > 20.0) return;
		playerViewTangent = Math.tan(Math.toRadians(horizontalFovDegrees) * 0.5);
		playerViewAspect = aspect;
	}

	public double doubleSprintCooldown() { return doubleSprintCooldown; }

	/**
	 * Two presses within 0.34 s of simulation time start a burst. The stamp is then cleared, so a
	 * third quick press starts a new pair instead of firing again.
	 */
	public void sprintKeyPressed() {
		if (time - lastSprintPress <= 0.34) {
			triggerDoubleSprint();
			lastSprintPress = Double.NEGATIVE_INFINITY;
		} else lastSprintPress = time;
	}

	public void cancelSprintTap() { lastSprintPress = Double.NEGATIVE_INFINITY; }

	/**
	 * The cooldown starts when the burst starts, so the next burst can come 6 s after the previous
	 * one began, even though each burst lasts only 1.6 s.
	 */
	public boolean triggerDoubleSprint() {
		if (health <= 0 || clarkGrabTime >= 0 || crouching || !onGround || stamina < 0.30
				|| sprintExhausted || doubleSprintCooldown > 0) return false;
		doubleSprintRemaining = DOUBLE_SPRINT_SECONDS;
		doubleSprintCooldown = DOUBLE_SPRINT_COOLDOWN;
		return true;
	}

	public double clarkModelYaw() { return clarkPosture == 2 ? -Math.PI / 2.0 : CLARK_FORWARD_YAW; }
	public double clarkLookYaw() { return clarkYaw - clarkDisplayedHeading; }

	/**
	 * Blends the displayed heading toward the model yaw of the current posture over a duration
	 * taken from ClarkAnimationBlend. Order 1 (back to 0) finishes in the first half of that time,
	 * and order 2 (away from 0) waits for the second half. Example: duration 0.2 s and elapsed
	 * 0.05 s give phase 0.25. Order 1 makes that 0.5, which smoothstep keeps at 0.5. Order 2 makes
	 * it -0.5, clamped to 0.
	 */
	private void updateClarkLookHeading() {
		double target = clarkModelYaw();
		int animation = clarkAnimation();
		if (clarkHeadingAnimation == Integer.MIN_VALUE) {
			clarkHeadingTarget = clarkHeadingFrom = clarkDisplayedHeading = target;
			clarkHeadingDuration = 0.16;
			clarkHeadingElapsed = clarkHeadingDuration;
			clarkHeadingAnimation = animation;
			return;
		}
		if (animation != clarkHeadingAnimation || target != clarkHeadingTarget) {
			clarkHeadingFrom = clarkDisplayedHeading;
			clarkHeadingTarget = target;
			clarkHeadingElapsed = 0.0;
			clarkHeadingDuration = ClarkAnimationBlend.seconds(clarkHeadingAnimation, animation);
			clarkHeadingOrder = Math.abs(target - clarkDisplayedHeading) < 1e-6 ? 0
					: target == 0.0 ? 1 : 2;
			clarkHeadingAnimation = animation;
		} else clarkHeadingElapsed = Math.min(clarkHeadingDuration, clarkHeadingElapsed + STEP);
		double phase = clarkHeadingDuration <= 0.0 ? 1.0
				: clarkHeadingElapsed / clarkHeadingDuration;
		phase = clarkHeadingOrder == 1 ? phase * 2.0
				: clarkHeadingOrder == 2 ? phase * 2.0 - 1.0 : phase;
		phase = clamp(phase, 0.0, 1.0);
		// Smoothstep 3p² - 2p³ eases the turn in and out.
		phase = phase * phase * (3.0 - 2.0 * phase);
		clarkDisplayedHeading = clarkHeadingFrom + (target - clarkHeadingFrom) * phase;
	}

	public double clarkBodyHeight() { return clarkPosture == 1 ? CLARK_CROUCH_HEIGHT : CLARK_CLEARANCE; }
	public boolean clarkGaitActive() { return clarkMoving || clarkTurning; }

	/**
	 * Returns an animation index. 6 is the decapitation pose and also the finisher grab, 5 the
	 * throw, 1 the bite, and 0 the attack wind-up. Upright, crouched and sideways each have a
	 * moving and an idle index: 3/4, 7/8 and 9/10.
	 */
	public int clarkAnimation() {
		if (headDetached) return 6;
		if (clarkGrabTime >= 0) return clarkAttackVariant == 1 ? 5
				: clarkAttackVariant == 2 ? 6 : 1;
		if (clarkAttackTime >= 0) return 0;
		boolean moving = clarkGaitActive();
		return clarkPosture == 1 ? (moving ? 7 : 8)
				: clarkPosture == 2 ? (moving ? 9 : 10) : moving ? 3 : 4;
	}

	private void ensureClarkNavigation() {
		if (navigation == null) {
			navigation = new SurfaceNavigation(world, CLARK_CROUCH_HEIGHT, CLARK_RADIUS,
					CLARK_LEADING_OFFSET, CLARK_FORWARD_YAW);
		}
	}

	/**
	 * Probes ahead by speed × 0.28 + 0.38 m, which is 1.18 m at CLARK_SPEED, and falls back to
	 * Clark's own position if that probe can't be traversed. A crouched or sideways posture is
	 * held for 0.28 s after the last tick that needed it before Clark returns upright.
	 */
	private void updateClarkPosture() {
		if (clarkGrabTime >= 0) return;
		double ahead = clarkSpeed() * 0.28 + 0.38;
		double tx = clarkX + Math.sin(clarkYaw) * ahead;
		double tz = clarkZ - Math.cos(clarkYaw) * ahead;
		var next = navigation.traverse(clarkX, clarkY, clarkZ, tx, tz);
		if (next == null) {
			tx = clarkX;
			tz = clarkZ;
		}
		double ty = next == null ? clarkY : next.y();
		boolean forward = navigation.bodyClear(clarkX, clarkY, clarkZ, CLARK_CLEARANCE,
				CLARK_WALK_RADIUS) && navigation.bodyClear(tx, ty, tz, CLARK_CLEARANCE,
				CLARK_WALK_RADIUS);
		boolean upright = navigation.bodyClear(clarkX, clarkY, clarkZ, CLARK_CLEARANCE,
				CLARK_RADIUS) && navigation.bodyClear(tx, ty, tz, CLARK_CLEARANCE, CLARK_RADIUS);
		int desired = !upright ? 1 : forward ? 0 : 2;
		// Clark always stands upright to attack, whatever the clearance.
		if (clarkAttackTime >= 0) desired = 0;
		if (desired != 0) {
			clarkPosture = desired;
			clarkPostureUntil = time + 0.28;
		} else if (time >= clarkPostureUntil) clarkPosture = 0;
	}

	public boolean encountersEnabled() { return encountersEnabled; }

	/**
	 * Switching either way resets the route, perception, grab, blood and chase state, so Clark
	 * resumes from a neutral state at his current position.
	 */
	public void setEncountersEnabled(boolean enabled) {
		if (encountersEnabled == enabled) return;
		encountersEnabled = enabled;
		clearClarkRoute();
		clearClarkPerception();
		clarkGrabTime = -1.0;
		throwImpactPending = false;
		blood.clear();
		bloodMarks.clear();
		clarkAttackTime = -1.0;
		clarkMoving = false;
		clarkWalkTime = 0.0;
		scareFlash = 0.0f;
		scareCooldown = 0.0;
		clarkChaseTime = 0.0;
		clarkYaw = 0.0;
	}

	/**
	 * Returns a copy and empties the queue, so each event is delivered once.
	 */
	public List<Event> drainEvents() {
		var result = new ArrayList<>(events);
		events.clear();
		return result;
	}

	public boolean ownsActors() { return ownsActors; }

	public boolean externalAuthority() { return externalAuthority; }

	public void enqueueRemoteEvent(Event event) {
		if (events.size() < 128) events.add(Objects.requireNonNull(event));
	}

	/**
	 * Only snapshots with a strictly newer server tick are taken. The first one is applied fully
	 * blended, with itself as the previous snapshot; each later one starts at blend 0 from the old
	 * remoteNext. Its events go through the same 128-entry cap.
	 */
	public void acceptRemoteSnapshot(SharedSessionSnapshot snapshot, UUID player) {
		if (remoteNext == null || snapshot.serverTick() > remoteNext.serverTick()) {
			remotePrevious = remoteNext == null ? snapshot : remoteNext;
			remoteNext = snapshot;
			remotePlayer = player;
			remoteBlend = 0.0;
			boolean first = !externalAuthority;
			externalAuthority = true;
			snapshot.applyPresentation(this, player, remotePrevious, first ? 1.0 : 0.0, first);
			for (var event : snapshot.events()) enqueueRemoteEvent(event);
		}
	}

	/**
	 * The blend span is the time between the two snapshots, clamped to 0.025–0.1 s, and dt is
	 * capped at 0.1 s. Example: snapshots 0.05 s apart and 60 fps frames (dt 0.0167) raise the
	 * blend by 0.33 per frame, reaching 1 after three frames.
	 */
	public void updateRemotePresentation(double dt) {
		if (remoteNext == null || !Double.isFinite(dt) || dt < 0.0) return;
		double span = Math.max(0.025,
				Math.min(0.100, remoteNext.time() - remotePrevious.time()));
		remoteBlend = Math.min(1.0, remoteBlend + Math.min(0.100, dt) / span);
		remoteNext.applyPresentation(this, remotePlayer, remotePrevious, remoteBlend, false);
	}

	public SharedSessionSnapshot remoteSnapshot() { return remoteNext; }
	public double remoteBlend() { return remoteBlend; }
	public SharedSessionSnapshot remotePreviousSnapshot() { return remotePrevious; }

	/**
	 * Stores the remote look direction as an offset from clarkYaw, so clarkLookYaw returns
	 * displayedClarkYaw.
	 */
	public void setSharedPresentation(boolean victim, boolean released,
			double displayedClarkYaw, double viewDrop, boolean awareOfPlayer,
			boolean playerAware) {
		sharedLocalVictim = victim;
		grabDamaged = released;
		clarkDisplayedHeading = clarkYaw - displayedClarkYaw;
		detachedViewDrop = viewDrop;
		clarkHasVisual = awareOfPlayer;
		playerHasClarkVisual = playerAware;
	}

	public double detachedViewDrop() { return detachedViewDrop; }
	public boolean sharedGrabReleased() { return grabDamaged; }

	public void sharedPlayerLock(boolean locked, double grab, int variant) {
		if (ownsActors) throw new IllegalStateException("Expected actor-free body");
		sharedBodyLocked = locked;
		clarkGrabTime = grab;
		clarkAttackVariant = variant;
	}

	/**
	 * Opens a frame for the actor authority by granting the same navigation budget that update
	 * grants.
	 */
	public void beginSharedFrame() {
		if (!ownsActors) throw new IllegalStateException("Expected shared actor authority");
		navigationWorkRemaining = 160;
		navigationExpandedThisUpdate = 0;
	}

	/**
	 * Moves an idle Clark closer to distant players while he is out of sight. The first part
	 * finishes a pending search and, if every condition still holds, teleports Clark to the chosen
	 * point and adopts the route as a patrol. The second part runs once per accumulated second. It
	 * re-anchors Clark if he is unsupported, times how long every living player has been more than
	 * 40 m away, and after 40 s starts a search from a hidden point behind the nearest player.
	 */
	public void maintainClarkPresence(List<Simulation> players, double dt) {
		if (!ownsActors || externalAuthority || !encountersEnabled || players.isEmpty()) return;
		ensureClarkNavigation();
		presenceClock += dt;
		presenceCooldown = Math.max(0.0, presenceCooldown - dt);
		if (presenceNavigation == null) {
			presenceNavigation = new SurfaceNavigation(world, CLARK_CROUCH_HEIGHT, CLARK_RADIUS,
					CLARK_LEADING_OFFSET, CLARK_FORWARD_YAW);
		}
		// A refresh that reports a change makes any route found so far stale, so the pending
		// search is dropped.
		if (presenceNavigation.refresh()) presenceSearch = null;
		if (presenceSearch != null) {
			int before = presenceSearch.expanded();
			presenceSearch.advance(Math.min(24, navigationWorkRemaining));
			int work = presenceSearch.expanded() - before;
			navigationWorkRemaining -= work;
			navigationExpandedThisUpdate += work;
			if (presenceSearch.done()) {
				var route = presenceSearch.result();
				presenceSearch = null;
				Simulation target = null;
				// When several players qualify, the last one in the list within 2 m of the
				// position the search was aimed at becomes the target.
				for (var player : players) {
					if (player.health > 0 && Math.hypot(player.x - presenceGoalX,
							player.z - presenceGoalZ) < 2.0) target = player;
				}
				if (target != null && route.reachedRequestedPosition() && !clarkAwake
						&& clarkGrabTime < 0 && clarkAttackTime < 0
						&& hiddenFromAll(players, clarkX, clarkY, clarkZ, 4.0)
						&& hiddenFromAll(players, presencePoint.x(), presencePoint.y(),
						presencePoint.z(), 7.0)
						&& navigation.canStand(presencePoint.x(), presencePoint.y(), presencePoint.z())
						&& Math.hypot(target.x - clarkX, target.z - clarkZ) > 40.0) {
					clarkX = presencePoint.x();
					clarkY = presencePoint.y();
					clarkZ = presencePoint.z();
					// atan2(dx, -dz) matches the forward vector (sin yaw, -cos yaw) used
					// elsewhere, so Clark faces the target player.
					clarkYaw = Math.atan2(target.x - clarkX, clarkZ - target.z);
					clarkDisplayedHeading = clarkYaw;
					clearClarkRoute();
					clearClarkPerception();
					clarkAwake = false;
					clarkMoving = false;
					clarkWalkTime = 0.0;
					clarkRouteIsPatrol = true;
					clarkPatrolWait = 0.0;
					adoptClarkRoute(route);
					lastSupportedClark = presencePoint;
					presenceAway = 0.0;
					presenceCooldown = 120.0;
					presenceRelocations++;
				}
			}
		}
		// From here on the checks run about once a second; elapsed carries the exact time
		// accumulated since the last run.
		if (presenceClock < 1.0) return;
		double elapsed = presenceClock;
		presenceClock = 0.0;
		if (clarkPlacementSupported()) lastSupportedClark =
				new SurfaceNavigation.Point(clarkX, clarkY, clarkZ);
		else if (clarkGrabTime < 0) {
			if (lastSupportedClark != null && navigation.canStand(lastSupportedClark.x(),
					lastSupportedClark.y(), lastSupportedClark.z())) {
				clarkX = lastSupportedClark.x();
				clarkY = lastSupportedClark.y();
				clarkZ = lastSupportedClark.z();
				clarkPlacementRecoveries++;
			} else recoverClarkPlacement();
			clearClarkRoute();
			clarkMoving = false;
			clarkWalkTime = 0.0;
			clarkAttackTime = -1.0;
		}
		Simulation nearest = null;
		double distance = Double.POSITIVE_INFINITY;
		for (var player : players) {
			if (!(player.health > 0)) continue;
			double d = Math.hypot(player.x - clarkX, player.z - clarkZ);
			if (d < distance) {
				distance = d;
				nearest = player;
			}
		}
		// Any living player within 40 m, or Clark being busy, resets the away timer and drops a
		// pending search.
		if (nearest == null || distance <= 40.0 || clarkAwake || clarkGrabTime >= 0
				|| clarkAttackTime >= 0) {
			presenceAway = 0.0;
			presenceSearch = null;
			return;
		}
		presenceAway += elapsed;
		// A relocation needs 40 s of continuous absence, no cooldown (120 s after a success), a
		// supported player to aim at, and Clark's current spot out of every player's view.
		if (presenceAway < 40.0 || presenceCooldown > 0.0 || presenceSearch != null
				|| !nearest.supportedPlayerPosition()
				|| !hiddenFromAll(players, clarkX, clarkY, clarkZ, 4.0)) return;
		// Candidate points lie behind the nearest player, at several angles and distances.
		double[] offsets = { 0.0, 0.35, -0.35, 0.70, -0.70 };
		double[] distances = { 20.0, 18.0, 24.0, 16.0 };
		// Cycles through 5 angle offsets × 4 distances = 20 candidates, one per attempt. Example:
		// candidate 7 uses offsets[7 % 5] = -0.35 rad and distances[7 / 5] = 18 m behind the
		// player.
		int candidate = presenceCandidate++ % (offsets.length * distances.length);
		double heading = nearest.yaw + Math.PI + offsets[candidate % offsets.length];
		double candidateDistance = distances[candidate / offsets.length];
		double nx = nearest.x + Math.sin(heading) * candidateDistance;
		double nz = nearest.z - Math.cos(heading) * candidateDistance;
		// Traversing from a point to itself finds the supported ground height there, starting from
		// the player's height.
		var point = navigation.traverse(nx, nearest.y, nz, nx, nz);
		if (point == null || !hiddenFromAll(players, nx, point.y(), nz, 7.0)) return;
		presencePoint = point;
		presenceGoalX = nearest.x;
		presenceGoalZ = nearest.z;
		presenceSearch = presenceNavigation.begin(nx, point.y(), nz, nearest.x, nearest.y,
				nearest.z, 2400);
	}

	/**
	 * For each living player, a point is visible if it lies within minimumDistance horizontally
	 * and 5 m vertically. A point more than 2.5 m behind the player's facing is skipped. Otherwise
	 * 8 rays are cast from the eye, at 4 heights and two sides 0.4 m apart, and any clear ray
	 * counts as seen. With no living players the result is true.
	 */
	private boolean hiddenFromAll(List<Simulation> players, double ax, double ay, double az,
			double minimumDistance) {
		for (var player : players) {
			if (!(player.health > 0)) continue;
			double dx = ax - player.x, dz = az - player.z, d = Math.hypot(dx, dz);
			if (d < minimumDistance && Math.abs(ay - player.y) < 5.0) return false;
			double forward = dx * Math.sin(player.yaw) - dz * Math.cos(player.yaw);
			if (forward < -2.5) continue;
			for (double h : new double[] { 0.25, 1.10, 1.90, 2.55 }) {
				for (double side : new double[] { -0.40, 0.40 }) {
					if (lineOfSight(player.x, player.eyeY(), player.z, ax + side, ay + h,
							az)) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Advances time, blood and debris once per call. Without a living participant Clark drops any
	 * attack or grab and forgets the player, then patrols. With one, the participant's body is
	 * copied in, the grab and chase logic runs, and the body is copied back.
	 */
	public void sharedClarkStep(Simulation participant) {
		if (!ownsActors || externalAuthority) throw new IllegalStateException("Not an actor authority");
		time += STEP;
		updateBlood();
		updateDebris();
		scareCooldown = Math.max(0, scareCooldown - STEP);
		if (participant == null || participant.health <= 0) {
			if (clarkGrabTime >= 0 || clarkAttackTime >= 0) {
				clarkAttackTime = -1.0;
				clarkGrabTime = -1.0;
				grabDamaged = false;
			}
			clarkAwake = false;
			clarkChaseTime = 0.0;
			clearClarkPerception();
			if (!encountersEnabled) return;
			clarkTurning = false;
			clarkMoving = false;
			updateClarkPosture();
			updateClarkPatrol();
			updateClarkLookHeading();
			return;
		}
		importParticipant(participant);
		if (encountersEnabled) {
			if (clarkGrabTime >= 0) updateGrab();
			if (health > 0) updateClark();
			updateClarkLookHeading();
		}
		exportParticipant(participant);
	}

	public void sharedStillLifeStep(int occupant, Simulation participant) {
		if (!ownsActors || externalAuthority) throw new IllegalStateException("Not an actor authority");
		if (participant == null || !(participant.health > 0)) {
			x = 1.0e6;
			y = 0.0;
			z = 1.0e6;
			health = 0.0;
		} else importParticipant(participant);
		updateStillLife(stillLives.get(occupant));
		if (participant != null && participant.health > 0) exportParticipant(participant);
	}

	public void sharedObserve(Simulation participant) {
		if (!ownsActors || participant.health <= 0) return;
		floorBird.observe(world.imported(), participant.x, participant.y, participant.z,
				participant.health, time);
		importParticipant(participant);
		updateStatues();
		updateNotices();
		exportParticipant(participant);
	}

	public boolean sharedInteract(Simulation participant) {
		if (!ownsActors || participant.health <= 0) return false;
		importParticipant(participant);
		boolean result = interact();
		exportParticipant(participant);
		return result;
	}

	public void sharedReleaseTarget() {
		clarkAttackTime = -1.0;
		clarkGrabTime = -1.0;
		grabDamaged = false;
		clarkAwake = false;
		clarkChaseTime = 0.0;
		clearClarkRoute();
		clearClarkPerception();
		scareCooldown = 0.5;
		clarkRecognitionCooldown = CLARK_SIGHT_MEMORY + 3.0;
	}

	/**
	 * The view tangent, aspect and flashlight only flow inward; exportParticipant does not write
	 * them back.
	 */
	private void importParticipant(Simulation participant) {
		x = participant.x;
		y = participant.y;
		z = participant.z;
		yaw = participant.yaw;
		pitch = participant.pitch;
		vx = participant.vx;
		vy = participant.vy;
		vz = participant.vz;
		health = participant.health;
		onGround = participant.onGround;
		crouching = participant.crouching;
		damageCooldown = participant.damageCooldown;
		damageFlash = participant.damageFlash;
		throwImpulseTime = participant.throwImpulseTime;
		throwImpactPending = participant.throwImpactPending;
		headDetached = participant.headDetached;
		deadTime = participant.deadTime;
		detachedViewDrop = participant.detachedViewDrop;
		cameraRoll = participant.cameraRoll;
		interactionCooldown = participant.interactionCooldown;
		flashlight = participant.flashlight;
		playerViewTangent = participant.playerViewTangent;
		playerViewAspect = participant.playerViewAspect;
	}

	private void exportParticipant(Simulation participant) {
		participant.x = x;
		participant.y = y;
		participant.z = z;
		participant.yaw = yaw;
		participant.pitch = pitch;
		participant.vx = vx;
		participant.vy = vy;
		participant.vz = vz;
		participant.health = health;
		participant.onGround = onGround;
		participant.crouching = crouching;
		participant.damageCooldown = damageCooldown;
		participant.damageFlash = damageFlash;
		participant.throwImpulseTime = throwImpulseTime;
		participant.throwImpactPending = throwImpactPending;
		participant.headDetached = headDetached;
		participant.deadTime = deadTime;
		participant.detachedViewDrop = detachedViewDrop;
		participant.cameraRoll = cameraRoll;
		participant.interactionCooldown = interactionCooldown;
	}

	public boolean sharedClarkSees(Simulation participant) {
		return participant.health > 0 && encountersEnabled
				&& clarkCanSee(participant.x, participant.y, participant.z,
				participant.bodyHeight());
	}

	/**
	 * Projects the offset from the participant's eye to Clark's eye into camera space: depth along
	 * the view, then right and up. It is inside the frustum when |right| ≤ depth·tan and |up| ≤
	 * depth·tan/aspect. Example at the default 78° and 16/9: at depth 10 m, up to 8.1 m sideways
	 * and 4.6 m vertically, and the sight line must also be clear.
	 */
	public boolean sharedPlayerSeesUnaware(Simulation participant) {
		if (participant.health <= 0 || clarkAwake || clarkGrabTime >= 0) return false;
		double dx = clarkX - participant.x, dz = clarkZ - participant.z;
		double dy = clarkEyeY() - participant.eyeY();
		if (Math.hypot(dx, dz) > CLARK_SIGHT_RANGE
				|| Math.abs(participant.y - clarkY) > 3.0) return false;
		double cosPitch = Math.cos(participant.pitch);
		double depth = dx * Math.sin(participant.yaw) * cosPitch
				- dy * Math.sin(participant.pitch)
				- dz * Math.cos(participant.yaw) * cosPitch;
		double right = dx * Math.cos(participant.yaw) + dz * Math.sin(participant.yaw);
		double up = dx * Math.sin(participant.yaw) * Math.sin(participant.pitch) + dy * cosPitch
				- dz * Math.cos(participant.yaw) * Math.sin(participant.pitch);
		return depth > 0.01 && Math.abs(right) <= depth * participant.playerViewTangent
				&& Math.abs(up) <= depth * participant.playerViewTangent
				/ participant.playerViewAspect && lineOfSight(participant.x, participant.eyeY(),
				participant.z, clarkX, clarkEyeY(), clarkZ);
	}

	public boolean sharedLineOfSight(double targetX, double targetY, double targetZ) {
		return lineOfSight(x, eyeY(), z, targetX, targetY, targetZ);
	}

	/**
	 * The body must be free when lifted 2 mm and must touch something when lowered 2.5 cm, which
	 * means it is standing on a surface.
	 */
	public boolean supportedPlayerPosition() {
		return finitePosition(x, y, z) && !world.belowWorld(y)
				&& !overlaps(x, y + 0.002, z, bodyHeight())
				&& overlaps(x, y - 0.025, z, bodyHeight());
	}

	/**
	 * Each axis moves at most 2 cm per call, through the normal collision sweep; locked, dead and
	 * actor-owning bodies are not moved.
	 */
	public void sharedDisplace(double dx, double dz) {
		if (ownsActors || sharedBodyLocked || !(health > 0)) return;
		moveAxis(0, clamp(dx, -0.02, 0.02));
		moveAxis(2, clamp(dz, -0.02, 0.02));
	}

	/**
	 * Order of preference: the current position if it is supported, then the newest safe sample,
	 * then the world spawn. The result is {x, y, z, yaw, pitch}.
	 */
	public double[] sharedCheckpointPosition() {
		if (supportedPlayerPosition()) return new double[] { x, y, z, yaw, pitch };
		var safe = safePositions.peekLast();
		return safe == null ? new double[] { world.spawnX, world.spawnY, world.spawnZ, yaw,
				pitch } : new double[] { safe.x, safe.y, safe.z, safe.yaw, safe.pitch };
	}

	/**
	 * Rejects non-finite input or an unsupported placement and puts the old position back. On
	 * success yaw is wrapped into [-π, π], pitch is clamped to ±1.56, and the safe-position
	 * history is reset so recovery can't jump back to the old spot.
	 */
	public boolean placeSharedBody(double px, double py, double pz, double newYaw,
			double newPitch) {
		if (ownsActors || !finitePosition(px, py, pz) || !Double.isFinite(newYaw)
				|| !Double.isFinite(newPitch)) return false;
		double oldX = x, oldY = y, oldZ = z;
		x = px;
		y = py;
		z = pz;
		if (!supportedPlayerPosition()) {
			x = oldX;
			y = oldY;
			z = oldZ;
			return false;
		}
		yaw = Math.IEEEremainder(newYaw, Math.PI * 2.0);
		pitch = clamp(newPitch, -1.56, 1.56);
		vz = vy = vx = 0.0;
		onGround = true;
		safePositions.clear();
		nextSafeSample = 0.0;
		safeStableSeconds = 0.0;
		clearLocomotionCamera();
		return true;
	}

	public void resetSharedPlayer() {
		if (ownsActors) throw new IllegalStateException("Do not reset shared actors with a player");
		resetPosition();
		health = 100.0;
		stamina = 1.0;
		onGround = false;
		sharedBodyLocked = false;
		clarkGrabTime = -1.0;
		clarkAttackTime = -1.0;
		deadTime = 0.0;
		headDetached = false;
		cameraRoll = 0.0;
		detachedViewDrop = 0.0;
		damageFlash = 0.0f;
		throwImpulseTime = 0.0;
		throwImpactPending = false;
		damageCooldown = 2.0;
		safePositions.clear();
		nextSafeSample = 0.0;
		safeStableSeconds = 0.0;
		doubleSprinting = false;
		sprinting = false;
		doubleSprintCooldown = 0.0;
		doubleSprintRemaining = 0.0;
		lastSprintPress = Double.NEGATIVE_INFINITY;
		clearLocomotionCamera();
	}

	/**
	 * Also resets the patrol wait to 2 s, so a cleared patrol pauses before choosing a new leg.
	 */
	private void clearClarkRoute() {
		clarkSearch = null;
		clarkPath.clear();
		nextRepath = 0.0;
		clarkTargetX = Double.NaN;
		clarkStalledSeconds = 0.0;
		clarkRouteIsPatrol = false;
		clarkPatrolWait = 2.0;
		nextClarkSmoothing = 0.0;
		clarkTravelHistory.clear();
		clarkRouteFailures = 0;
	}

	private void resetClarkPosition() {
		var home = world.importedGameplay.clark;
		if (world.imported() && home != null) {
			clarkX = home.x();
			clarkY = home.y();
			clarkZ = home.z();
			clarkYaw = home.yaw();
		} else {
			clarkX = CLARK_SPAWN_X;
			clarkY = 1.0;
			clarkZ = CLARK_SPAWN_Z;
			clarkYaw = 0.0;
		}
	}

	/**
	 * Searches square rings of 0.5 m spacing, from 1 to 8 rings out (up to 4 m). A cell qualifies
	 * when it is supported and a 5 cm step is possible in at least one cardinal heading. The
	 * nearest cell in the first ring that has any wins, along with the first heading that worked.
	 * Ring r has 8r cells; in ring 1 the edge cells (0.5 m) beat the corners (0.71 m).
	 */
	private void recoverClarkPlacement() {
		if (clarkPlacementSupported()) return;
		double ox = clarkX, oy = clarkY, oz = clarkZ;
		for (int ring = 1; ring <= 8; ring++) {
			SurfaceNavigation.Point best = null;
			double bestDistance = Double.POSITIVE_INFINITY;
			double bestYaw = 0.0;
			for (int ix = -ring; ix <= ring; ix++) {
				for (int iz = -ring; iz <= ring; iz++) {
					if (Math.max(Math.abs(ix), Math.abs(iz)) != ring) continue;
					double nx = ox + ix * 0.5, nz = oz + iz * 0.5;
					var point = navigation.traverse(nx, oy, nz, nx, nz);
					if (point == null) continue;
					for (double heading : new double[] { 0.0, Math.PI / 2.0, Math.PI, -Math.PI / 2.0 }) {
						if (navigation.traverse(nx, point.y(), nz,
								nx + Math.sin(heading) * 0.05,
								nz - Math.cos(heading) * 0.05) != null) {
							double distance = Math.hypot(nx - ox, nz - oz);
							if (distance < bestDistance) {
								best = point;
								bestDistance = distance;
								bestYaw = heading;
							}
						}
					}
				}
			}
			if (best != null) {
				clarkX = best.x();
				clarkY = best.y();
				clarkZ = best.z();
				clarkYaw = bestYaw;
				clarkPlacementRecoveries++;
				return;
			}
		}
		// No supported spot nearby: fall back to Clark's home placement.
		resetClarkPosition();
		clarkPlacementRecoveries++;
	}

	private void event(String type, String id, String message, double x, double y, double z,
			float volume) {
		if (events.size() < 128) {
			events.add(new Event(type, id, message, x, y, z, volume));
		}
	}
	private void sound(String id, float volume) { event("sound", id, "", x, eyeY(), z, volume); }
	private void message(String text) { event("message", "", text, x, eyeY(), z, 1.0f); }

	/**
	 * A jump is requested only on the press edge. Frame time is capped at 0.25 s, so one call runs
	 * at most 30 ticks, and any leftover carries over. Example: 0.02 s runs 2 ticks and keeps
	 * 0.0033 s. The 1e-12 tolerance stops rounding from losing a tick.
	 */
	public void update(double deltaSeconds, Input input) {
		if (externalAuthority) return;
		if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0) return;
		Objects.requireNonNull(input);
		if (input.jump && !jumpHeld) {
			jumpRequested = true;
		}
		jumpHeld = input.jump;
		accumulator += Math.min(deltaSeconds, 0.25);
		navigationWorkRemaining = 160;
		navigationExpandedThisUpdate = 0;
		while (accumulator + 1e-12 >= STEP) {
			tick(input);
			accumulator -= STEP;
		}
	}

	/**
	 * Order of a tick: timers, recovery and blood, then the early-outs for death, a locked body
	 * and a grab. Then movement, stamina, camera, recovery and safe samples, region ambience,
	 * actors, heading and debris.
	 */
	private void tick(Input in) {
		finished = false;
		time += STEP;
		interactionCooldown = Math.max(0, interactionCooldown - STEP);
		if (ownsActors) floorBird.observe(world.imported(), x, y, z, health, time);
		// Checked before movement too, so a position already non-finite or below the world never
		// reaches the physics.
		if (!finitePosition(x, y, z) || world.belowWorld(y)) recoverRecentPosition();
		doubleSprintCooldown = Math.max(0, doubleSprintCooldown - STEP);
		damageCooldown = Math.max(0, damageCooldown - STEP);
		damageFlash = Math.max(0, damageFlash - 0.010833333f);
		updateBlood();
		double fovTarget = health > 0 && clarkGrabTime < 0
				? doubleSprinting ? 6.5 : sprinting ? 5.0
				: Math.hypot(vx, vz) > 0.3 ? 1.0 : 0.0 : 0.0;
		// Exponential approach at 5 per second toward the target offset: 6.5 for a burst, 5 for
		// sprinting, 1 for walking and 0 otherwise.
		cameraFovOffset += (fovTarget - cameraFovOffset) * (1.0 - Math.exp(-0.041666666666666664));

		if (health <= 0) {
			deadTime += STEP;
			doubleSprinting = false;
			sprinting = false;
			doubleSprintRemaining = 0.0;
			dampenLocomotionCamera();
			updateClarkLookHeading();
			if (headDetached) {
				detachedViewDrop = Math.min(1.4, deadTime * deadTime * 2.0);
				// Rolls the camera toward 1.22 rad at 1.3 rad/s. The view drop grows as 2·t² and
				// stops at 1.4 m, which takes about 0.84 s.
				cameraRoll = approach(cameraRoll, 1.22, 0.010833333333333334);
			}
			return;
		}
		if (!ownsActors && sharedBodyLocked) {
			doubleSprinting = false;
			sprinting = false;
			doubleSprintRemaining = 0.0;
			dampenLocomotionCamera();
			return;
		}

		// While the grab still holds the player, or has killed them, player movement is skipped
		// for this tick.
		if (ownsActors && clarkGrabTime >= 0) {
			updateGrab();
			doubleSprinting = false;
			sprinting = false;
			doubleSprintRemaining = 0.0;
			dampenLocomotionCamera();
			if (health <= 0 || clarkHoldingPlayer()) {
				updateClarkLookHeading();
				return;
			}
		}
		cameraRoll *= Math.exp(-0.041666666666666664);
		scareCooldown = Math.max(0, scareCooldown - STEP);
		scareFlash = Math.max(0, scareFlash - 0.003278688f);

		// Crouching is held until there is room to stand up.
		if (in.crouch) crouching = true;
		else if (crouching && !overlaps(x, y, z, STAND_HEIGHT)) crouching = false;

		double oldX = x, oldZ = z;
		// Diagonal input is normalised: (1, 1) becomes 0.707 on each axis, so moving diagonally is
		// no faster.
		double f = clamp(in.forward, -1, 1), s = clamp(in.strafe, -1, 1);
		double inputLength = Math.hypot(f, s);
		if (inputLength > 1.0) {
			f /= inputLength;
			s /= inputLength;
		}
		// Once exhausted, sprinting stays locked until stamina refills to 0.25.
		if (stamina >= 0.25) sprintExhausted = false;
		boolean trySprint = in.sprint && inputLength > 0.01 && !crouching && !sprintExhausted
				&& stamina > 0.00;
		boolean sprintBurst = trySprint && doubleSprintRemaining > 0 && stamina > 0.03;
		double speed = crouching ? 1.4
				: sprintBurst ? DOUBLE_SPRINT_SPEED
				: trySprint ? 5.15 : 3.05;
		double waterSurface = world.waterSurface(x, y + 1.0e-6, z);
		boolean wet = Double.isFinite(waterSurface);
		// Water multiplies every speed by 0.6: walking 3.05 m/s becomes 1.83 m/s.
		if (wet) speed *= 0.60;
		// Forward is (sin yaw, -cos yaw) and right is (cos yaw, sin yaw), the same convention as
		// raycast.
		double targetX = (Math.sin(yaw) * f + Math.cos(yaw) * s) * speed;
		double targetZ = (-Math.cos(yaw) * f + Math.sin(yaw) * s) * speed;
		// Speed change per tick. Walking on the ground, 16 × STEP = 0.133 m/s reaches 3.05 m/s
		// from rest in about 23 ticks (0.19 s). In the air the rate is 6 per second.
		double acceleration = (onGround ? (inputLength < 0.01 ? 18 : trySprint ? 15 : 16) : 6) * STEP;
		// While a throw or push-back impulse runs, steering is suspended so the launch velocity
		// carries the body.
		if (throwImpulseTime > 0) {
			throwImpulseTime = Math.max(0, throwImpulseTime - STEP);
		} else {
			vx = approach(vx, targetX, acceleration);
			vz = approach(vz, targetZ, acceleration);
		}
		if (jumpRequested && onGround && !crouching) {
			vy = JUMP_VELOCITY;
			onGround = false;
			sound("jump", 0.35f);
		}
		jumpRequested = false;
		// Submersion is the fraction of body height under the surface. Gravity drops by up to 94%,
		// and vertical speed is damped. Example: half submerged gives 9.81 × (1 - 0.47) = 5.2
		// m/s².
		double submersion = wet
				? clamp((waterSurface - y) / bodyHeight(), 0.0, 1.0) : 0.0;
		vy = Math.max(-55.0, vy - GRAVITY * (1.0 - 0.94 * submersion) * STEP);
		if (submersion > 0.0) vy *= Math.exp(-1.8 * submersion * STEP);

		// Vertical movement goes first, so the horizontal moves see the settled height; tryStep
		// only climbs when the body already rests on something.
		moveAxis(1, vy * STEP);
		moveAxis(0, vx * STEP);
		moveAxis(2, vz * STEP);
		onGround = overlaps(x, y - 0.002, z, bodyHeight());
		if (onGround && vy <= 0.0) throwImpactPending = false;

		double moved = Math.hypot(x - oldX, z - oldZ);
		// Counts as sprinting only if the body actually moved more than 1.25 mm this tick (0.15
		// m/s), so sprinting into a wall uses no stamina.
		sprinting = trySprint && moved > 0.00125;
		doubleSprinting = sprinting && sprintBurst;
		if (doubleSprintRemaining > 0) {
			// Releasing sprint ends the burst at once; otherwise it counts down only while
			// sprinting.
			doubleSprintRemaining = trySprint
					? Math.max(0, doubleSprintRemaining - STEP) : 0.0;
		}
		if (sprinting) {
			// The drain of 0.00104 per tick is 0.125 per second, which empties full stamina in 8 s
			// (SPRINT_SECONDS); a burst drains 2.15 times as fast. Recovery waits 1.25 s after the
			// last sprint, then adds 0.0015 per tick, 0.18 per second (STAMINA_RECOVERY).
			stamina = Math.max(0, stamina - 0.0010416666666666667
					* (doubleSprinting ? 2.15 : 1.0));
			staminaRecoveryDelay = 1.25;
			if (stamina <= 1.0e-9) sprintExhausted = true;
		} else {
			staminaRecoveryDelay = Math.max(0, staminaRecoveryDelay - STEP);
			if (staminaRecoveryDelay <= 0) stamina = Math.min(1, stamina + 0.0015);
		}
		updateWaterRipples(moved);
		updateLocomotionCamera(x - oldX, z - oldZ, wet);
		if (onGround) {
			stepDistance += moved;
			// Footsteps play every 0.70 m crouched, 1.15 m sprinting and 0.82 m otherwise.
			if (stepDistance > (crouching ? 0.70 : sprinting ? 1.15 : 0.82)) {
				stepDistance = 0;
				sound(wet ? "water_step" : "footstep", crouching ? 0.13f : sprinting ? 0.55f : 0.30f);
			}
		}

		// Recovery also runs when a long fall is found to have nothing below it.
		if (world.belowWorld(y) || !finitePosition(x, y, z) || fallingIntoEmptySpace())
				recoverRecentPosition();
		recordSafePosition();
		String region = world.region(x, y, z);
		if (!region.equals(lastRegion)) {
			lastRegion = region;
			event("region", region, region, x, y, z, 1.0f);
			// Resetting the clock makes the new region's ambience play on this same tick; after
			// that it repeats every 18 s.
			ambientClock = 0;
		}
		ambientClock -= STEP;
		if (ambientClock <= 0) {
			ambientClock = 18;
			String ambience = region.contains("Christmas") ? "christmas_tree_ambient_sound"
					: region.contains("Poolrooms") || region.equals("The Sunken Lounge")
							? "pool_ambient"
							: region.contains("Caverns") ? "cave_ambient"
									: "fluorescent_hum";
			event("sound", ambience, "", x, y, z, 0.35f);
		}

		if (ownsActors && encountersEnabled) {
			// On a single-player imported map, the presence logic runs every tick with this body
			// as the only player.
			if (world.imported()) maintainClarkPresence(java.util.List.of(this), STEP);
			updateClark();
			updateStatues();
			updateStillLives();
			updateNotices();
		}
		if (ownsActors) updateClarkLookHeading();
		updateDebris();
	}

	/**
	 * Entering water always makes a ripple whose strength grows with vertical speed: falling at 5
	 * m/s gives 0.95. While wading, a ripple follows each 0.48 m of travel. The list keeps at most
	 * 8, removing the oldest first.
	 */
	private void updateWaterRipples(double moved) {
		waterRipples.removeIf(ripple -> time - ripple.started() >= WATER_RIPPLE_LIFETIME);
		boolean wet = Double.isFinite(world.waterSurface(x, y + 1.0e-6, z));
		if (wet) {
			rippleDistance += moved;
			if (!wasInWater || rippleDistance >= (crouching ? 0.48 : 0.48)) {
				float strength = !wasInWater
						? (float) Math.min(1.0, 0.45 + Math.abs(vy) * 0.10)
						: crouching ? 0.26f : 0.48f;
				if (waterRipples.size() == 8) waterRipples.remove(0);
				waterRipples.add(new WaterRipple(x, z, time, strength));
				rippleDistance = 0.0;
			}
		} else rippleDistance = 0.0;
		wasInWater = wet;
	}

	/**
	 * The stair offset lifts the camera, but it is limited by a ray up to the ceiling that keeps
	 * an 8 cm margin.
	 */
	private void updateLocomotionCamera(double dx, double dz, boolean wet) {
		locomotionCamera.update(STEP, dx, dz, y, yaw, vy, onGround, crouching, sprinting,
				doubleSprinting, wet, stamina);
		double distance = locomotionCamera.stairOffset;
		if (distance > 0.0) {
			var hit = raycast(x, eyeY(), z, 0.0, 1.0, 0.0, distance + 0.08);
			if (hit != null) distance = Math.min(distance, Math.max(0.0, hit.distance() - 0.08));
		}
		copyLocomotionCamera();
		cameraStairOffset = distance;
	}

	private void copyLocomotionCamera() {
		cameraBobY = locomotionCamera.bobY;
		cameraSwayX = locomotionCamera.swayX;
		cameraPitchOffset = locomotionCamera.pitchOffset;
		cameraWalkRoll = locomotionCamera.rollOffset;
		cameraStairOffset = locomotionCamera.stairOffset;
	}

	private void dampenLocomotionCamera() {
		locomotionCamera.settle(STEP);
		copyLocomotionCamera();
	}

	private void clearLocomotionCamera() {
		locomotionCamera.reset();
		copyLocomotionCamera();
	}

	/**
	 * A sample is taken only after 0.25 s of steady ground contact with no grab, throw or death,
	 * at most every 0.2 s. The oldest sample is removed beyond 41.
	 */
	private void recordSafePosition() {
		if (!onGround || Math.abs(vy) > 0.05 || clarkGrabTime >= 0
				|| throwImpulseTime > 0 || health <= 0 || !finitePosition(x, y, z)) {
			safeStableSeconds = 0.0;
			return;
		}
		safeStableSeconds += STEP;
		if (safeStableSeconds < 0.25 || time < nextSafeSample) return;
		nextSafeSample = time + 0.20;
		if (safePlacement(x, y, z, crouching)) {
			safePositions.addLast(new SafePosition(time, x, y, z, yaw, pitch, crouching));
			while (safePositions.size() > 41) safePositions.removeFirst();
		}
	}

	/**
	 * Besides the column and body checks, each of four foot points at 72% of the radius (0.20 m
	 * diagonal offsets) must hit a surface between 5 cm above and 8 cm below the feet whose normal
	 * has ny ≥ 0.5 (within 60° of up).
	 */
	private boolean safePlacement(double px, double py, double pz, boolean boxReduced) {
		if (!finitePosition(px, py, pz) || world.belowWorld(py)) return false;
		if (!world.navigationColumn(px, pz, RADIUS) || overlaps(px, py, pz, boxReduced
				? CRAWL_HEIGHT : STAND_HEIGHT)) return false;
		for (int cx = -1; cx <= 1; cx += 2) for (int cz = -1; cz <= 1; cz += 2) {
			double footX = px + cx * RADIUS * 0.72, footZ = pz + cz * RADIUS * 0.72;
			if (!surfaceSweep.trace(world, footX, py + 0.05, footZ, footX, py - 0.08,
					footZ, 0.005, 0.005, 0.005, null) || surfaceSweep.ny < 0.5) return false;
		}
		return true;
	}

	/**
	 * Probes only while falling faster than 6 m/s at least 12 m below the newest safe sample, and
	 * at most every 0.2 s. A 24 m downward sweep that finds no floor, or only a steep one, counts
	 * as empty space.
	 */
	private boolean fallingIntoEmptySpace() {
		if (onGround || vy >= -6.0 || safePositions.isEmpty() || time < nextFallProbe) return false;
		var origin = safePositions.peekLast();
		if (origin.y - y < 12.0) return false;
		nextFallProbe = time + 0.20;
		return !surfaceSweep.trace(world, x, y + 0.05, z, x, y - 24.0, z, 0.196,
				0.01, 0.196, null) || surfaceSweep.ny < 0.5;
	}

	/**
	 * Prefers a sample at least 2.5 s old, falling back to the newest sample that is still valid
	 * and then to the world spawn. Motion, grab and throw state and Clark's route are all cleared,
	 * the next safe sample is delayed by 0.5 s, and a recovery event is emitted.
	 */
	private void recoverRecentPosition() {
		SafePosition recovered = null;
		var iterator = safePositions.descendingIterator();
		while (iterator.hasNext()) {
			var candidate = iterator.next();
			if (candidate.time <= time - 2.5
					&& safePlacement(candidate.x, candidate.y, candidate.z, candidate.crouching)){
				recovered = candidate;
				break;
			}
		}
		if (recovered == null) {
			iterator = safePositions.descendingIterator();
			while (iterator.hasNext()) {
				var candidate = iterator.next();
				if (safePlacement(candidate.x, candidate.y, candidate.z, candidate.crouching)) {
					recovered = candidate;
					break;
				}
			}
		}
		if (recovered != null) {
			x = recovered.x;
			y = recovered.y;
			z = recovered.z;
			yaw = recovered.yaw;
			pitch = recovered.pitch;
			crouching = recovered.crouching;
		} else {
			resetPosition();
			crouching = false;
			if (!Double.isFinite(yaw)) yaw = 0;
			if (!Double.isFinite(pitch)) pitch = 0;
		}
		vz = vy = vx = 0;
		clarkAttackTime = clarkGrabTime = -1.0;
		throwImpactPending = false;
		throwImpulseTime = 0;
		grabDamaged = false;
		jumpRequested = false;
		jumpHeld = false;
		doubleSprinting = sprinting = false;
		doubleSprintRemaining = 0.0;
		cameraRoll = 0.0;
		clearLocomotionCamera();
		safeStableSeconds = 0.0;
		nextSafeSample = time + 0.5;
		onGround = safePlacement(x, y, z, crouching);
		voidRecoveries++;
		clearClarkRoute();
		event("recovery", "recent_safe_position", "", x, y, z, 0.0f);
	}

	private void resetPosition() {
		x = world.spawnX;
		y = world.spawnY;
		z = world.spawnZ;
		vy = vx = vz = 0;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Moves current toward target by at most delta without overshooting it.
	 */
	private static double approach(double current, double target, double delta) {
		return current < target ? Math.min(target, current + delta) : Math.max(target, current - delta);
	}

	/**
	 * Wraps the difference into [-π, π], eases it by 1 - exp(-8/120) ≈ 0.065 per tick, and caps
	 * each tick at 0.035 rad, which is 4.2 rad/s (GRAB_VIEW_TURN_RATE).
	 */
	private static double steerGrabYaw(double current, double target) {
		double delta = Math.atan2(Math.sin(target - current), Math.cos(target - current));
		double response = 1.0 - Math.exp(-GRAB_VIEW_RESPONSE * STEP);
		return current + clamp(delta * response, -0.035, 0.035);
	}

	private static int floor(double value) { return (int) Math.floor(value); }
	private static boolean finitePosition(double x, double y, double z) {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
	}

	/**
	 * Imported maps test only obstacle boxes. Voxel maps test every cell the body box covers, and
	 * the box is shrunk by 1e-7 so that touching a face doesn't count as overlapping.
	 */
	private boolean overlaps(double px, double py, double pz, double height) {
		double epsilon = 1.0e-7;
		if (world.imported()) return world.intersectsObstacle(
				px - RADIUS + epsilon, py + epsilon, pz - RADIUS + epsilon,
				px + RADIUS - epsilon, py + height - epsilon, pz + RADIUS - epsilon);
		for (int by = floor(py + epsilon); by <= floor(py + height - epsilon); by++)
			for (int bz = floor(pz - RADIUS + epsilon); bz <= floor(pz + RADIUS - epsilon); bz++)
				for (int bx = floor(px - RADIUS + epsilon); bx <= floor(px + RADIUS - epsilon); bx++)
					if (world.solid(bx, by, bz)) return true;
		return world.intersectsObstacle(px - RADIUS + epsilon, py + epsilon, pz - RADIUS + epsilon,
				px + RADIUS - epsilon, py + height - epsilon, pz + RADIUS - epsilon);
	}

	/**
	 * Splits the move into pieces of at most 0.2 m so fast motion can't pass through a one-block
	 * wall. Example: falling at 55 m/s moves 0.458 m per tick, split into 3 pieces of 0.153 m. The
	 * first blocked piece stops the axis and zeroes its velocity.
	 */
	private void moveAxis(int axis, double delta) {
		if (delta == 0) return;
		int count = Math.max(1, (int) Math.ceil(Math.abs(delta) / 0.2));
		double part = delta / count;
		for (int n = 0; n < count; n++) {
			double nx = x + (axis == 0 ? part : 0);
			double ny = y + (axis == 1 ? part : 0);
			double nz = z + (axis == 2 ? part : 0);
			if (world.imported()) {
				double height = bodyHeight();
				// Sweeps a box just under RADIUS wide, centred at half the body height, along this
				// piece.
				boolean hitImported = surfaceSweep.trace(world, x, y + height * 0.5, z,
						nx, ny + height * 0.5, nz, 0.2799999,
						height * 0.5 - 1.0e-7, 0.2799999, null);
				if (!hitImported) {
					x = nx;
					y = ny;
					z = nz;
				} else if (axis != 1 && tryStep(nx, nz)) {
					// Stair step completed.
				} else {
					// Backs off by 1e-6 m, expressed as a fraction of the piece, so the body stops
					// just short of the contact.
					double travelled = Math.max(0.0, surfaceSweep.fraction - 1.0e-6
							/ Math.max(Math.abs(part), 1.0e-6));
					x += axis == 0 ? part * travelled : 0;
					y += axis == 1 ? part * travelled : 0;
					z += axis == 2 ? part * travelled : 0;
					if (axis == 0) vx = 0;
					else if (axis == 1) vy = 0;
					else vz = 0;
					return;
				}
			} else if (!overlaps(nx, ny, nz, bodyHeight())) {
				x = nx;
				y = ny;
				z = nz;
			} else if (axis == 1 || !tryStep(nx, nz)) {
				// A 20-step bisection finds the largest free fraction of the piece, to within
				// 1/2²⁰ of it.
				double low = 0, high = 1;
				for (int i = 0; i < 20; i++) {
					double mid = (low + high) * 0.5;
					if (overlaps(x + (axis == 0 ? part * mid : 0), y + (axis == 1 ? part * mid : 0),
							z + (axis == 2 ? part * mid : 0), bodyHeight())) high = mid;
					else low = mid;
				}
				x += axis == 0 ? part * low : 0;
				y += axis == 1 ? part * low : 0;
				z += axis == 2 ? part * low : 0;
				double impactSpeed = Math.abs(axis == 0 ? vx : axis == 1 ? vy : vz);
				// A body still flying from a throw makes an impact sound on its first hard
				// contact, with volume speed / 8 capped at 0.9: 4.5 m/s gives 0.56.
				if (throwImpactPending && impactSpeed > 1.0) {
					event("sound", "body_impact", "", x, eyeY(), z,
							(float) Math.min(0.9, impactSpeed / 8.0));
					throwImpactPending = false;
				}
				if (axis == 0) vx = 0;
				else if (axis == 1) vy = 0;
				else vz = 0;
				return;
			}
		}
	}

	/**
	 * Needs the body grounded, not rising, with the destination blocked at foot level but free at
	 * MAX_STEP_HEIGHT. A 20-step bisection on a 1 mm slab finds the top of the obstacle. The climb
	 * happens only if there is head room both at the start and at the raised destination. Example:
	 * a 0.20 m ledge raises y by about 0.200001.
	 */
	private boolean tryStep(double nx, double nz) {
		if (vy > 0 || !overlaps(x, y - 0.003, z, bodyHeight())
				|| !overlaps(nx, y, nz, 0.001) || overlaps(nx, y + MAX_STEP_HEIGHT, nz, 0.001))
			return false;
		double low = 0, high = MAX_STEP_HEIGHT;
		for (int i = 0; i < 20; i++) {
			double mid = (low + high) * 0.5;
			if (overlaps(nx, y + mid, nz, 0.001)) low = mid;
			else high = mid;
		}
		high += 1.0e-6;
		if (overlaps(x, y, z, bodyHeight() + high) || overlaps(nx, y + high, nz, bodyHeight()))
			return false;
		x = nx;
		y += high;
		z = nz;
		vy = 0;
		return true;
	}

	/**
	 * Positive pitch looks down, because the vertical component is -sin(pitch).
	 */
	public RayHit raycast(double maxDistance) {
		double cosine = Math.cos(pitch);
		return raycast(x, eyeY(), z, Math.sin(yaw) * cosine, -Math.sin(pitch),
				-Math.cos(yaw) * cosine, maxDistance);
	}

	/**
	 * Walks the voxel grid cell by cell (the Amanatides–Woo traversal). nextX, nextY and nextZ are
	 * ray distances to the next boundary on each axis, and deltaX, deltaY and deltaZ are the
	 * distances between boundaries. It stops after 1024 cells or past maxDistance. Only solid
	 * voxels are tested, and a ray starting inside a solid cell returns distance 0.
	 */
	public RayHit raycast(double originX, double originY, double originZ, double directionX,
			double directionY, double directionZ, double maxDistance) {
		double length = Math.sqrt(directionX * directionX + directionY * directionY
				+ directionZ * directionZ);
		if (!Double.isFinite(length) || length < 1.0e-9 || maxDistance <= 0) return null;
		directionX /= length;
		directionY /= length;
		directionZ /= length;
		int bx = floor(originX), by = floor(originY), bz = floor(originZ);
		int lastX = bx, lastY = by, lastZ = bz;
		int stepX = directionX >= 0 ? 1 : -1, stepY = directionY >= 0 ? 1 : -1, stepZ = directionZ >= 0 ? 1 : -1;
		double nextX = directionX == 0 ? Double.POSITIVE_INFINITY
				: ((directionX > 0 ? bx + 1 : bx) - originX) / directionX;
		double nextY = directionY == 0 ? Double.POSITIVE_INFINITY
				: ((directionY > 0 ? by + 1 : by) - originY) / directionY;
		double nextZ = directionZ == 0 ? Double.POSITIVE_INFINITY
				: ((directionZ > 0 ? bz + 1 : bz) - originZ) / directionZ;
		double deltaX = directionX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionX);
		double deltaY = directionY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionY);
		double deltaZ = directionZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionZ);
		double distance = 0.0;
		for (int n = 0; n < 1024 && distance <= maxDistance; n++) {
			int material = world.get(bx, by, bz);
			if (World.isSolid(material)) return new RayHit(bx, by, bz, lastX, lastY, lastZ,
					material, distance);
			lastX = bx;
			lastY = by;
			lastZ = bz;
			if (nextX <= nextY && nextX <= nextZ) {
				bx += stepX;
				distance = nextX;
				nextX += deltaX;
			} else if (nextY <= nextZ) {
				by += stepY;
				distance = nextY;
				nextY += deltaY;
			} else {
				bz += stepZ;
				distance = nextZ;
				nextZ += deltaZ;
			}
		}
		return null;
	}

	public boolean breakBlock() { return false; }

	public boolean placeBlock() { return false; }

	public double clarkSpeed() { return clarkBurst() ? CLARK_BURST_SPEED : CLARK_SPEED; }
	/**
	 * After 10 s of chase, burst speed comes in 5 s windows every 10 s: 10–15 s fast, 15–20 s
	 * normal, 20–25 s fast. The 1e-8 keeps rounding of the summed steps from slipping just below a
	 * boundary.
	 */
	public boolean clarkBurst() {
		return clarkAwake && (clarkChaseTime + 1.0e-8) >= 10.0
				&& ((clarkChaseTime + 1.0e-8) % 10.0) < 5.0;
	}

	/**
	 * Picks the nearest interactive prop within 2.65 m whose aim point is unobstructed, allowing
	 * up to 12 cm of wall in front of it. For the exit, a ray that hits the door cells (88, 1–3,
	 * 16) still counts, because those are the cells the exit toggles.
	 */
	public boolean interact() {
		if (interactionCooldown > 0) return false;
		World.Prop best = null;
		double bestDistance = 2.65;
		for (var prop : world.props) {
			String model = prop.model();
			if (!model.equals("tv") && !model.equals("crt") && !model.equals("generator") && !model.equals("exit") && !model.equals("research_notes") && !model.startsWith("sign_")) continue;
			double ty = prop.y() + (model.equals("exit") ? 0.9 : model.startsWith("sign_") ? 0.05 : 0.28);
			double dx = prop.x() - x, dy = ty - eyeY(), dz = prop.z() - z;
			double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (distance < bestDistance) {
				var hit = raycast(x, eyeY(), z, dx, dy, dz, distance);
				boolean ownExit = model.equals("exit") && hit != null
						&& hit.x() == 88 && hit.z() == 16 && hit.y() >= 1 && hit.y() <= 3;
				if (hit == null || hit.distance() > distance - 0.12 || ownExit) {
					best = prop;
					bestDistance = distance;
				}
			}
		}
		if (best == null) return false;
		// The cooldown is set before acting, so it applies even when a door toggle is refused
		// below.
		interactionCooldown = 0.30;
		String targetModel = best.model();
		if (targetModel.equals("tv") || targetModel.equals("crt")) {
			// Only a television with x above 60 marks the scripted activation as done, which stops
			// updateNotices from switching it on again.
			if (best.x() > 60) televisionActivated = true;
			switchTelevision(!televisionOn, best.x(), best.y(), best.z());
		} else if (targetModel.equals("generator")) {
			generatorOn = !generatorOn;
			sound("generator", 0.80f);
			world.set(85, 2, 69, generatorOn ? World.LIGHT : World.RED);
		} else if (targetModel.equals("exit")) {
			// Solid door cells become air; otherwise they become metal. Closing is refused,
			// returning false, while the player's footprint overlaps the x 88–89, z 16–17 column.
			boolean open = world.solid(88, 1, 16);
			if (open || !(x + RADIUS > 88 && x - RADIUS < 89 && z + RADIUS > 16 && z - RADIUS < 17)) {
				for (int h = 1; h <= 3; h++) world.set(88, h, 16, open ? World.AIR : World.METAL);
				sound("exit", 0.50f);
			} else return false;
		} else if (targetModel.startsWith("sign_")) {
			message("EVERYTHING MUST GO");
		} else message("The timestamps repeat. The room on the tape is this room.");
		return true;
	}

	/**
	 * Removes any previous light before adding the new one, so repeated toggles never stack
	 * lights. Turning on a set with x above 60 also wakes a sleeping Clark. Bumping world.revision
	 * tells observers of the world that it has changed.
	 */
	private void switchTelevision(boolean on, double px, double py, double pz) {
		televisionOn = on;
		if (televisionLight != null) {
			world.lights.remove(televisionLight);
			world.invalidateLighting(televisionLight);
			televisionLight = null;
		}
		if (on) {
			televisionLight = new World.PointLight(px, py + 0.3, pz + 0.3,
					0.45f, 0.68f, 1f, 1f, 8.0f);
			world.lights.add(televisionLight);
			world.invalidateLighting(televisionLight);
			if (encountersEnabled && px > 60 && !clarkAwake) {
				clarkAwake = true;
				event("sound", "clark_alert", "", clarkX, clarkY + 1.5, clarkZ, 0.75f);
			}
		}
		event("sound", "television", "", px, py + 0.3, pz, 0.75f);
		event("television", on ? "activate" : "deactivate", "", px, py + 0.3, pz, 1.0f);
		world.revision++;
	}

	/**
	 * Decides each tick whether Clark wakes, patrols, forgets, turns to face, attacks or chases.
	 * It returns early at the first branch that applies, so their order matters.
	 */
	private void updateClark() {
		clarkTurning = false;
		clarkMoving = false;
		clarkRecognitionCooldown = Math.max(0, clarkRecognitionCooldown - STEP);
		ensureClarkNavigation();
		updateClarkPosture();
		if (clarkGrabTime >= 0) return;
		double horizontal = Math.hypot(x - clarkX, z - clarkZ);
		updateClarkPerception(horizontal);
		// Detection builds at 1 s per second while Clark can see the player, up to 1.2 s, and
		// fades at 0.75 s per second otherwise. He wakes after 0.18 s when the player is within 3
		// m, otherwise after 1.2 s against a crouching player and 0.7 s against a standing one.
		// The recognition cooldown is ignored inside 3 m.
		clarkDetectionTime = clarkHasVisual
				? Math.min(1.2, clarkDetectionTime + STEP) : Math.max(0.0, clarkDetectionTime - 0.00625);
		if (!clarkAwake && clarkHasVisual && (clarkRecognitionCooldown <= 0 || horizontal < 3.0)
				&& clarkDetectionTime >= (horizontal < 3.0 ? 0.18 : crouching ? 1.20 : 0.70)) {
			clarkAwake = true;
			clearClarkRoute();
			event("sound", "clark_alert", "", clarkX, clarkY + 1.5, clarkZ, 0.80f);
		}
		if (navigation.refresh()) {
			clarkSearch = null;
			clarkPath.clear();
			nextRepath = 0.0;
		}
		if (!clarkAwake) {
			updateClarkPatrol();
			return;
		}
		boolean wasPatrol = clarkRouteIsPatrol;
		// Waking mid-patrol drops the patrol route so the chase gets a new search.
		if (wasPatrol) clearClarkRoute();
		if (!Double.isFinite(clarkLastSeenX)) {
			rememberPlayer();
			clarkUnseenTime = 0.0;
		}
		// Being within reach with a clear line from Clark's chest also counts as a sighting, even
		// outside his view cone.
		boolean sharedFrameContact = horizontal < CLARK_ATTACK_REACH
				&& Math.abs(y - clarkY) < 0.85
				&& lineOfSight(clarkX, clarkY + 1.8, clarkZ, x,
				y + bodyHeight() * 0.65, z);
		if (clarkHasVisual || sharedFrameContact) {
			rememberPlayer();
			clarkUnseenTime = 0.0;
		} else clarkUnseenTime += STEP;
		// After 22 s without a sighting Clark gives up. The 25 s recognition cooldown then keeps
		// him from waking again unless the player comes within 3 m.
		if (clarkUnseenTime >= CLARK_SIGHT_MEMORY) {
			clarkAwake = false;
			clarkAttackTime = -1.0;
			clarkChaseTime = 0.0;
			clarkRecognitionCooldown = CLARK_SIGHT_MEMORY + 3.0;
			clearClarkRoute();
			clearClarkPerception();
			return;
		}
		// While the post-grab scare cooldown runs (4 s after a grab ends), Clark stays in place
		// and the chase clock is paused.
		if (scareFlash > 0.0f || scareCooldown > 0.0) return;
		clarkChaseTime += STEP;
		// Within reach, Clark turns in place at up to 0.05 rad per tick (6 rad/s) and does nothing
		// else until he faces within 0.15 rad.
		if (clarkAttackTime < 0 && horizontal > 0.05 && horizontal < CLARK_ATTACK_REACH
				&& Math.abs(y - clarkY) < 0.85
				&& lineOfSight(clarkX, clarkY + 1.8, clarkZ, x,
				y + bodyHeight() * 0.65, z)) {
			double desired = Math.atan2(x - clarkX, clarkZ - z);
			double delta = Math.atan2(Math.sin(desired - clarkYaw), Math.cos(desired - clarkYaw));
			double turn = clamp(delta, -0.05, 0.05);
			clarkYaw += turn;
			if (Math.abs(turn) > 1.0e-6) {
				clarkTurning = true;
				clarkWalkTime += Math.abs(turn) * 0.18;
			}
			if (Math.abs(delta) > 0.15) return;
		}
		// The wind-up must stay valid on every tick; if the player slips out of reach it is
		// cancelled and the chase goes on.
		if (clarkAttackTime >= 0) {
			if (clarkCanAttack()) {
				clarkAttackTime += STEP;
				if (clarkAttackTime + 1.0e-9 >= CLARK_ANTICIPATION_SECONDS) finishClarkAttack();
				return;
			}
			clarkAttackTime = -1.0;
		}
		if (clarkCanAttack()) {
			beginClarkAttack();
			return;
		}
		nextRepath -= STEP;
		double previousTargetX = clarkLastSeenX, previousTargetY = clarkLastSeenY,
				previousTargetZ = clarkLastSeenZ;
		// Vertical movement counts double. Example: the player moved 0.5 m across and 0.2 m up,
		// giving 0.5 + 0.4 = 0.9 > 0.75, so a new search starts once the 0.45 s throttle has run
		// out.
		double targetDelta = Math.hypot(previousTargetX - clarkTargetX, previousTargetZ - clarkTargetZ)
				+ Math.abs(previousTargetY - clarkTargetY) * 2.0;
		if (clarkSearch == null && nextRepath <= 0
				&& (clarkPath.isEmpty() || !Double.isFinite(targetDelta) || targetDelta > 0.75)) {
			clarkTargetX = previousTargetX;
			clarkTargetY = previousTargetY;
			clarkTargetZ = previousTargetZ;
			clarkSearch = navigation.begin(clarkX, clarkY, clarkZ,
					previousTargetX, previousTargetY, previousTargetZ, 12_000);
			navigationSearchCount++;
			nextRepath = 0.45;
		}
		advanceClarkSearch();
		// At close range a direct traversable step toward the player replaces the searched path.
		if ((clarkHasVisual || sharedFrameContact) && horizontal <= 1.8
				&& Math.abs(y - clarkY) < 0.60) {
			var direct = navigation.traverse(clarkX, clarkY, clarkZ, x, z);
			if (direct != null) {
				clarkPath.clear();
				clarkPath.add(direct);
			}
		}
		followClarkRoute(clarkSpeed());
		// Idle at the last known spot, Clark sways his heading as sin(1.8·t) × 0.85 rad/s to look
		// around.
		if (!clarkMoving && !clarkHasVisual && !sharedFrameContact
				&& Math.hypot(clarkX - previousTargetX, clarkZ - previousTargetZ) < 1.4) {
			double turn = Math.sin(clarkUnseenTime * 1.8) * STEP * 0.85;
			clarkYaw += turn;
			clarkTurning = Math.abs(turn) > 1.0e-6;
			clarkWalkTime += Math.abs(turn) * 0.18;
		}
		clarkStalledSeconds = !clarkMoving && !(horizontal < CLARK_ATTACK_REACH)
				? clarkStalledSeconds + STEP : 0.0;
		if (clarkCanAttack()) beginClarkAttack();
	}

	/**
	 * Takes at most 40 expansions a tick from the shared budget. When the search ends, its route
	 * is joined into clarkPath, and an empty patrol result delays the next patrol by 1.2 s.
	 */
	private void advanceClarkSearch() {
		if (clarkSearch == null) return;
		int before = clarkSearch.expanded();
		clarkSearch.advance(Math.min(40, navigationWorkRemaining));
		int work = clarkSearch.expanded() - before;
		navigationWorkRemaining -= work;
		navigationExpandedThisUpdate += work;
		if (clarkSearch.done()) {
			adoptClarkRoute(clarkSearch.result());
			clarkSearch = null;
			if (clarkRouteIsPatrol && clarkPath.isEmpty()) clarkPatrolWait = 1.2;
		}
	}

	/**
	 * A new patrol leg is requested once 4 or fewer points remain, so the next leg is usually
	 * found before the current one runs out. Patrols walk at 1.65 m/s.
	 */
	private void updateClarkPatrol() {
		clarkPatrolWait = Math.max(0.0, clarkPatrolWait - STEP);
		if (clarkPatrolWait > 0.0) return;
		if (clarkSearch == null && clarkPath.size() <= 4) {
			clarkRouteIsPatrol = true;
			clarkSearch = navigation.beginPatrol(clarkX, clarkY, clarkZ, clarkYaw, 1_200);
			navigationSearchCount++;
		}
		advanceClarkSearch();
		followClarkRoute(1.65);
		if (clarkSearch == null && clarkPath.isEmpty()) clarkPatrolWait =
				Math.max(clarkPatrolWait, 0.12);
		clarkStalledSeconds = !clarkMoving && clarkSearch == null
				? clarkStalledSeconds + STEP : 0.0;
	}

	/**
	 * Spends speed × STEP of travel over up to 4 path points, turning at most 0.0233 rad per tick
	 * (2.8 rad/s). If the heading is off by more than 0.24 rad, Clark only turns. A failed
	 * traversal rejects that point, clears the path and delays the repath; each such failure adds
	 * to a counter, and when it reaches 2 backtrackClark runs.
	 */
	private void followClarkRoute(double speed) {
		if (time >= nextClarkSmoothing) {
			smoothClarkRoute();
			nextClarkSmoothing = time + 0.15;
		}
		double startX = clarkX, startY = clarkY, startZ = clarkZ, startYaw = clarkYaw;
		double travelBudget = speed * STEP;
		for (int segments = 0; segments < 4 && !clarkPath.isEmpty() && travelBudget > 1.0e-7;
				segments++) {
			var target = clarkPath.peekFirst();
			double x = target.x() - clarkX, z = target.z() - clarkZ;
			double distance = Math.hypot(x, z);
			if (distance < 0.015) {
				clarkPath.removeFirst();
				continue;
			}
			double desired = Math.atan2(x, -z);
			double delta = Math.atan2(Math.sin(desired - clarkYaw), Math.cos(desired - clarkYaw));
			clarkYaw += clamp(delta, -0.02333333333333333, 0.02333333333333333);
			if (Math.abs(delta) > 0.24) break;
			double amount = Math.min(distance, travelBudget);
			double nextX = clarkX + x / distance * amount;
			double nextZ = clarkZ + z / distance * amount;
			var placed = navigation.traverse(clarkX, clarkY, clarkZ, nextX, nextZ);
			if (placed == null) {
				navigation.rejectDestination(target);
				clarkPath.clear();
				nextRepath = 0.5;
				clarkPatrolWait = 0.65;
				if (++clarkRouteFailures >= 2) backtrackClark();
				break;
			}
			clarkX = placed.x();
			clarkY = placed.y();
			clarkZ = placed.z();
			travelBudget -= amount;
			if (amount >= distance - 1.0e-7) clarkPath.removeFirst();
		}
		double moved = Math.hypot(clarkX - startX, clarkZ - startZ);
		clarkMoving = moved > 1.0e-6 || Math.abs(clarkY - startY) > 1.0e-6;
		clarkTurning = !clarkMoving && Math.abs(clarkYaw - startYaw) > 1.0e-6;
		if (clarkTurning) clarkWalkTime += Math.abs(clarkYaw - startYaw) * 0.18;
		updateClarkPosture();
		double stride = clarkPosture == 2 ? 1.05 : CLARK_STRIDE;
		if (clarkMoving) {
			// Walk time advances by distance over stride, scaled by 0.86; the sideways posture
			// uses a shorter 1.05 m stride.
			clarkWalkTime += moved / stride * 0.86;
			navigation.markPatrolVisit(clarkX, clarkY, clarkZ);
			var last = clarkTravelHistory.peekLast();
			// Stores a point every 0.25 m of travel and keeps the last 32, giving backtrackClark a
			// trail of about 8 m.
			if (last == null || Math.hypot(last.x() - clarkX, last.z() - clarkZ) > 0.25) {
				if (clarkTravelHistory.size() >= 32) clarkTravelHistory.removeFirst();
				clarkTravelHistory.addLast(new SurfaceNavigation.Point(clarkX, clarkY, clarkZ));
			}
		}
	}

	/**
	 * Chooses the newest trail point between 0.65 and 1.8 m away that can be reached directly at a
	 * height within 2.5 cm. Clark heads there straight away, with repathing and smoothing held off
	 * for a while.
	 */
	private void backtrackClark() {
		SurfaceNavigation.Point retreat = null;
		var history = clarkTravelHistory.descendingIterator();
		while (history.hasNext()) {
			var point = history.next();
			double distance = Math.hypot(point.x() - clarkX, point.z() - clarkZ);
			if (distance < 0.65 || distance > 1.8) continue;
			var placed = navigation.traverse(clarkX, clarkY, clarkZ, point.x(), point.z());
			if (placed != null && Math.abs(placed.y() - point.y()) < 0.025) {
				retreat = point;
				break;
			}
		}
		if (retreat != null) {
			clarkPath.add(retreat);
			clarkPatrolWait = 0.0;
			nextRepath = 1.5;
			nextClarkSmoothing = time + 0.8;
			clarkRouteFailures = 0;
		}
	}

	/**
	 * Among the first 6 points within 1.85 m, finds the last one reachable directly at a matching
	 * height and drops every point before it. Example: if only index 3 qualifies, the first 3
	 * points are removed and Clark cuts straight to it.
	 */
	private void smoothClarkRoute() {
		int index = 0, last = 0;
		for (var point : clarkPath) {
			if (index >= 6 || Math.hypot(point.x() - clarkX, point.z() - clarkZ) > 1.85) break;
			var placement = navigation.traverse(clarkX, clarkY, clarkZ, point.x(), point.z());
			if (placement != null && Math.abs(placement.y() - point.y()) < 0.025) last = index;
			index++;
		}
		while (last-- > 0) clarkPath.removeFirst();
	}

	private void rememberPlayer() {
		clarkLastSeenX = x;
		clarkLastSeenY = y;
		clarkLastSeenZ = z;
	}

	private void clearClarkPerception() {
		playerHasClarkVisual = false;
		clarkHasVisual = false;
		clarkLastSeenX = Double.NaN;
		clarkDetectionTime = 0.0;
		clarkUnseenTime = 0.0;
	}

	/**
	 * Beyond 18 m or 3 m of height difference, both kinds of sight are cleared without casting any
	 * rays.
	 */
	private void updateClarkPerception(double horizontal) {
		playerHasClarkVisual = false;
		clarkHasVisual = false;
		if (health <= 0 || !Double.isFinite(horizontal) || horizontal > CLARK_SIGHT_RANGE
				|| Math.abs(y - clarkY) > 3.0) return;
		clarkHasVisual = clarkCanSee(x, y, z, bodyHeight());
		playerHasClarkVisual = sharedPlayerSeesUnaware(this);
	}

	private double clarkEyeY() {
		return clarkY + (clarkPosture == 1 ? 1.93 : 2.25);
	}

	/**
	 * The view cone needs a cosine of at least 0.5 between Clark's look direction and the target,
	 * which is 60° to each side. Rays are cast to 85% and to 50% of the target's height, and
	 * either one being clear is enough.
	 */
	private boolean clarkCanSee(double targetX, double targetY, double targetZ,
			double targetHeight) {
		double x = targetX - clarkX, z = targetZ - clarkZ;
		double horizontal = Math.hypot(x, z);
		double facing = clarkLookYaw();
		if (!Double.isFinite(horizontal) || horizontal > CLARK_SIGHT_RANGE
				|| Math.abs(targetY - clarkY) > 3.0) return false;
		if (horizontal >= 0.01 && (x * Math.sin(facing) - z * Math.cos(facing)) / horizontal
				< 0.5) return false;
		return lineOfSight(clarkX, clarkEyeY(), clarkZ, targetX,
				targetY + targetHeight * 0.85, targetZ)
				|| lineOfSight(clarkX, clarkEyeY(), clarkZ, targetX,
				targetY + targetHeight * 0.50, targetZ);
	}

	/**
	 * The facing test needs a cosine above 0.55, about 57° to each side, which is narrower than
	 * sight. Clark's own body must also fit at full clearance.
	 */
	private boolean clarkCanAttack() {
		double dx = x - clarkX, dz = z - clarkZ, horizontal = Math.hypot(dx, dz);
		boolean resting = navigation.bodyClear(clarkX, clarkY, clarkZ,
				CLARK_CLEARANCE, CLARK_RADIUS);
		// The player's body must fit at its position and at two points offset toward Clark.
		return resting && horizontal < CLARK_ATTACK_REACH
				&& (horizontal < 0.05
				|| (dx * Math.sin(clarkYaw) - dz * Math.cos(clarkYaw)) / horizontal > 0.55)
				&& Math.abs(y - clarkY) < 0.85
				&& !overlaps(x, y, z, STAND_HEIGHT)
				&& !overlaps(x - Math.sin(clarkYaw) * 0.18 + Math.cos(clarkYaw) * 0.12,
				y, z + Math.cos(clarkYaw) * 0.18 + Math.sin(clarkYaw) * 0.12,
				STAND_HEIGHT)
				&& !overlaps(x - Math.sin(clarkYaw) * 0.18 - Math.cos(clarkYaw) * 0.12,
				y, z + Math.cos(clarkYaw) * 0.18 - Math.sin(clarkYaw) * 0.12,
				STAND_HEIGHT)
				&& lineOfSight(clarkX, clarkY + Math.min(2.30, clarkBodyHeight() * 0.75),
				clarkZ, x, y + bodyHeight() * 0.65, z);
	}

	private void beginClarkAttack() { clarkAttackTime = 0.0; clarkMoving = false; updateClarkPosture(); }
	private void finishClarkAttack() {
		// Bite and throw alternate with each attack. At 25 health or less the finisher is used,
		// whatever the count.
		clarkAttackVariant = health <= 25.0 ? 2 : clarkAttackCount % 2;
		clarkAttackCount++;
		clarkGrabTime = 0.0;
		grabDamaged = false;
		throwImpactPending = false;
		clarkAttackTime = -1.0;
		clarkMoving = false;
		vz = vy = vx = 0.0;
		event("grab", clarkAttackVariant == 1 ? "clark_throw" : "clark_grab", "",
				clarkX, clarkY + 1.8, clarkZ, 1.0f);
	}

	/**
	 * Each tick of a grab pulls the player toward the grip point at up to 4 m/s and turns the view
	 * toward Clark, facing opposite Clark's forward direction. Pitch eases at 1.7 rad/s toward a
	 * point 2.08 m above Clark's feet. A throw lifts the player from 0.16 to 0.55 m over 0.9 s.
	 * Damage lands once, at 0.85 s for a bite, 1.1 s for a throw and 1.55 s for the finisher.
	 */
	private void updateGrab() {
		clarkGrabTime += STEP;
		clarkMoving = false;
		double forwardX = Math.sin(clarkYaw), forwardZ = -Math.cos(clarkYaw);
		double grabDuration = clarkAttackVariant == 1 ? CLARK_THROW_SECONDS
				: CLARK_BITE_SECONDS;
		if (clarkHoldingPlayer()) {
			double desiredX = clarkX + forwardX * CLARK_GRIP_DISTANCE;
			double desiredZ = clarkZ + forwardZ * CLARK_GRIP_DISTANCE;
			// Pull the held player toward Clark's grip point.
			moveAxis(0, clamp(desiredX - x, -STEP * 4.0, STEP * 4.0));
			moveAxis(2, clamp(desiredZ - z, -STEP * 4.0, STEP * 4.0));
			if (crouching && !overlaps(x, y, z, STAND_HEIGHT)) crouching = false;
			// Turn the view toward Clark.
			yaw = steerGrabYaw(yaw,
					Math.atan2(-forwardX, forwardZ));
			pitch = approach(pitch, Math.atan2(eyeY() - (clarkY + 2.08),
					Math.max(0.2, Math.hypot(x - clarkX, z - clarkZ) - 0.5)), 0.014166666666666666);
			double lift = clarkAttackVariant == 1
					? 0.16 + Math.min(1.0, clarkGrabTime / 0.90) * 0.39 : 0.16;
			moveAxis(1, clamp(clarkY + lift - y, -STEP * 2.0, STEP * 2.0));
			cameraRoll = Math.sin(clarkGrabTime * 7.0) * 0.018;
		}
		double impact = clarkAttackVariant == 1 ? CLARK_THROW_RELEASE_SECONDS
				: clarkAttackVariant == 2 ? 1.55 : 0.85;
		if (!grabDamaged && clarkGrabTime >= impact) {
			grabDamaged = true;
			if (clarkAttackVariant == 1) {
				hurt(32.0, false, clarkX + forwardX * 0.40, clarkY + 2.0,
						clarkZ + forwardZ * 0.40);
				// Launches at 8.5 m/s up and 4.5 m/s along Clark's forward direction; the 0.48 s
				// impulse keeps player steering from cancelling it.
				vy = 8.5;
				vz = forwardZ * 4.5;
				vx = forwardX * 4.5;
				throwImpulseTime = 0.48;
				onGround = false;
				throwImpactPending = true;
				event("throw_release", "clark_throw", "", x, eyeY(), z, 1.0f);
			} else {
				hurt(clarkAttackVariant == 2 ? 100.0 : 24.0, true,
						x - forwardX * RADIUS * 0.65, y + bodyHeight() * 0.85,
						z - forwardZ * RADIUS * 0.65);
				// hurt clamps health with Math.max(0, ...), so a lethal hit leaves exactly 0.0.
				if (clarkAttackVariant == 2 && health == 0.0) {
					headDetached = true;
					event("finisher", "decapitation", "", x, eyeY(), z, 1.0f);
				}
				event("sound", "clark_attack", "", clarkX + forwardX * .4,
						clarkY + 1.95, clarkZ + forwardZ * .4, 1.0f);
			}
		}
		if (health <= 0) {
			cameraRoll = 0.80;
			deadTime = 0;
			clarkGrabTime = -1.0;
			return;
		}
		// At the end of a bite or finisher that didn't kill, the player is pushed 1.8 m/s away for
		// 0.45 s. A 4 s scare cooldown keeps Clark from going straight back to the chase.
		if (clarkGrabTime >= grabDuration) {
			clarkGrabTime = -1.0;
			scareCooldown = 4.0;
			damageCooldown = 1.0;
			if (clarkAttackVariant != 1) {
				vy = 0.0;
				vx = forwardX * 1.8;
				vz = forwardZ * 1.8;
				throwImpulseTime = 0.45;
			}
		}
	}

	/**
	 * Damage is ignored while dead or within 0.7 s of the last hit. Gore sprays 22 drops, or 48
	 * for hits of 100 or more, each 0.5–2.5 m/s along Clark's forward direction with up to ±1.5
	 * m/s sideways. The event's volume field carries the damage amount.
	 */
	private void hurt(double amount, boolean gore, double sourceX, double sourceY, double sourceZ) {
		if (health <= 0 || damageCooldown > 0) return;
		health = Math.max(0, health - amount);
		damageCooldown = 0.70;
		if (gore) {
			damageFlash = 0.45f;
			for (int i = 0, drops = amount >= 100 ? 48 : 22; i < drops; i++) {
				if (blood.size() >= 64) blood.remove(0);
				var drop = new BloodDrop();
				drop.x = sourceX;
				drop.y = sourceY;
				drop.z = sourceZ;
				double side = (debrisRandom.nextDouble() - 0.5) * 3.0;
				drop.vy = debrisRandom.nextDouble() * 2.0;
				double direction = 0.5 + debrisRandom.nextDouble() * 2.0;
				drop.vx = Math.cos(clarkYaw) * side + Math.sin(clarkYaw) * direction;
				drop.vz = Math.sin(clarkYaw) * side - Math.cos(clarkYaw) * direction;
				drop.size = 0.0025 + debrisRandom.nextDouble() * 0.004;
				blood.add(drop);
			}
		}
		event("damage", gore ? "bite" : "impact", "", x, y, z, (float) amount);
	}

	/**
	 * Drops fall at 0.08175 m/s per tick (9.81 m/s²) and are swept as points. A hit leaves a mark
	 * lasting 45 s only if the surface can be stained, isn't water, and can hold the mark's size.
	 * The mark sits 2.5 mm off the surface along its normal.
	 */
	private void updateBlood() {
		bloodMarks.removeIf(mark -> mark.until() < time);
		var iterator = blood.iterator();
		while (iterator.hasNext()) {
			var drop = iterator.next();
			drop.life -= STEP;
			if (drop.life <= 0) {
				iterator.remove();
				continue;
			}
			drop.vy -= 0.08175;
			double nextX = drop.x + drop.vx * STEP, nextY = drop.y + drop.vy * STEP,
					nextZ = drop.z + drop.vz * STEP;
			if (surfaceSweep.trace(world, drop.x, drop.y, drop.z, nextX, nextY, nextZ,
					0.0, 0.0, 0.0, null)) {
				double fraction = surfaceSweep.fraction;
				double hitX = drop.x + (nextX - drop.x) * fraction;
				double hitY = drop.y + (nextY - drop.y) * fraction;
				double hitZ = drop.z + (nextZ - drop.z) * fraction;
				double normalX = surfaceSweep.nx, normalY = surfaceSweep.ny, normalZ = surfaceSweep.nz;
				double markSize = 0.04 + drop.size * 2.0;
				if (surfaceSweep.stainable && world.get(floor(hitX + normalX * 0.01),
						floor(hitY + normalY * 0.01), floor(hitZ + normalZ * 0.01))
						!= World.WATER
						&& surfaceSweep.supportsMark(world, hitX, hitY, hitZ,
						normalX, normalY, normalZ, markSize)) {
					if (bloodMarks.size() >= 24) bloodMarks.remove(0);
					bloodMarks.add(new BloodMark(
							hitX + normalX * 0.0025, hitY + normalY * 0.0025,
							hitZ + normalZ * 0.0025, normalX, normalY, normalZ, markSize,
							time + 45.0));
				}
				iterator.remove();
			} else {
				drop.x = nextX;
				drop.y = nextY;
				drop.z = nextZ;
			}
		}
	}

	private void updateStillLives() {
		for (var figure : stillLives) updateStillLife(figure);
	}

	/**
	 * A statue figure triggers within 2.15 m, at a height within 0.65 m, when a sight line
	 * ignoring its own body is clear. It pauses 0.45 s, then lunges up to 1.05 m toward the player
	 * over 0.32 s, hitting for 14 within 1 m; hurt's 0.7 s cooldown limits repeat hits. It returns
	 * home over 0.8 s and then rests for 8 s.
	 */
	private void updateStillLife(StillLife figure) {
		figure.cooldown = Math.max(0, figure.cooldown - STEP);
		figure.clock += STEP;
		if (isRedhead(figure.home)) {
			updateRedhead(figure);
			return;
		}
		double horizontal = Math.hypot(x - figure.home.x(), z - figure.home.z());
		if (figure.phase == 0) {
			if (figure.cooldown <= 0 && horizontal < 2.15 && Math.abs(y - figure.y) < 0.65
					&& lineOfSight(figure.x, figure.y + 1.0, figure.z,
					x, eyeY(), z, statueBody(figure.home))) {
				figure.phase = 1;
				figure.clock = 0;
				double dx = x - figure.x, dz = z - figure.z;
				double length = Math.max(0.001, Math.hypot(dx, dz));
				double travel = Math.min(1.05, length);
				figure.targetX = figure.x + dx / length * travel;
				figure.targetZ = figure.z + dz / length * travel;
				event("sound", "statue", "", figure.x, figure.y + 1.0, figure.z, 0.60f);
			}
		} else if (figure.phase == 1) {
			if (figure.clock > 0.45) {
				figure.phase = 2;
				figure.clock = 0;
			}
		} else if (figure.phase == 2) {
			double t = Math.min(1.0, figure.clock / 0.32);
			double progress = t * t * (3.0 - 2.0 * t);
			double goalX = figure.home.x() + (figure.targetX - figure.home.x()) * progress;
			double goalZ = figure.home.z() + (figure.targetZ - figure.home.z()) * progress;
			boolean blocked = moveStillLife(figure, goalX, goalZ);
			if (Math.hypot(x - figure.x, z - figure.z) < 1.0
					&& Math.abs(y - figure.y) < 0.65
					&& lineOfSight(figure.x, figure.y + 1.0, figure.z,
					x, eyeY(), z, statueBody(figure.home)))
				hurt(14.0, false, figure.x, figure.y + 1.0, figure.z);
			if (blocked || t >= 1.0) {
				figure.targetX = figure.x;
				figure.targetZ = figure.z;
				figure.phase = 3;
				figure.clock = 0;
			}
		} else if (figure.phase == 3) {
			double t = Math.min(1.0, figure.clock / 0.80);
			double progress = t * t * (3.0 - 2.0 * t);
			double goalX = figure.targetX + (figure.home.x() - figure.targetX) * progress;
			double goalZ = figure.targetZ + (figure.home.z() - figure.targetZ) * progress;
			moveStillLife(figure, goalX, goalZ);
			if (t >= 1.0 && Math.hypot(figure.x - figure.home.x(),
					figure.z - figure.home.z()) < 1.0e-6) {
				figure.x = figure.home.x();
				figure.z = figure.home.z();
				figure.phase = 0;
				figure.cooldown = 8.0;
			}
		}
	}

	private static boolean isRedhead(World.Prop prop) {
		return prop.model().equals("redhead_still_life") || prop.model().equals("redhead");
	}

	private static boolean isStillLife(World.Prop prop) {
		return prop.model().equals("archibald") || prop.model().equals("human_sculpture")
				|| isRedhead(prop);
	}

	/**
	 * A redhead figure senses the player within 20 m of home and 0.65 m of its height. It chases
	 * at 3.1 m/s and drops a breadcrumb every 0.25 m, up to 256. It gives up when the player
	 * leaves range, after 120 s, 19.5 m from home, or when blocked. It strikes for 14 at most
	 * every 1.5 s within 1 m, and returns along its breadcrumbs newest first at 2 m/s.
	 */
	private void updateRedhead(StillLife figure) {
		figure.attackCooldown = Math.max(0, figure.attackCooldown - STEP);
		double homeDistance = Math.hypot(x - figure.home.x(), z - figure.home.z());
		boolean sensed = homeDistance < 20.0 && Math.abs(y - figure.home.y()) < 0.65;
		if (figure.phase == 0) {
			if (figure.cooldown <= 0 && sensed && lineOfSight(figure.x, figure.y + 1.0,
					figure.z, x, eyeY(), z, statueBody(figure.home))) {
				figure.phase = 1;
				figure.clock = 0;
				figure.returnPath.clear();
				figure.returnPath.add(new SurfaceNavigation.Point(
						figure.home.x(), figure.home.y(), figure.home.z()));
				event("sound", "redheaded_chase1", "", figure.x, figure.y + 1.0,
						figure.z, 1.0f);
			}
		} else if (figure.phase == 1) {
			if (!sensed) {
				figure.phase = 3;
				figure.clock = 0;
			} else if (figure.clock > 0.45) {
				figure.phase = 2;
				figure.clock = 0;
			}
		} else if (figure.phase == 2) {
			if (!sensed || figure.clock >= 120.0
					|| Math.hypot(figure.x - figure.home.x(), figure.z - figure.home.z()) >= 19.5) {
				figure.phase = 3;
				figure.clock = 0;
				return;
			}
			double dx = x - figure.x, dz = z - figure.z;
			double distance = Math.hypot(dx, dz);
			if (distance > 0.01) figure.yaw = Math.atan2(dx, -dz);
			if (distance > 0.78) {
				var previous = figure.returnPath.peekLast();
				if (previous == null || Math.hypot(figure.x - previous.x(),
						figure.z - previous.z()) > 0.25) {
					if (figure.returnPath.size() >= 256) {
						figure.phase = 3;
						figure.clock = 0;
						return;
					}
					figure.returnPath.add(new SurfaceNavigation.Point(
							figure.x, figure.y, figure.z));
				}
				if (moveStillLife(figure, figure.x + dx / Math.max(distance, 0.01)
						* 3.1 * STEP, figure.z + dz / Math.max(distance, 0.01) * 3.1 * STEP)) {
					figure.phase = 3;
					figure.clock = 0;
					return;
				}
			}
			if (distance < 1.0 && figure.attackCooldown <= 0
					&& lineOfSight(figure.x, figure.y + 1.0, figure.z, x, eyeY(), z,
					statueBody(figure.home))) {
				hurt(14.0, false, figure.x, figure.y + 1.0, figure.z);
				figure.attackCooldown = 1.5;
			}
		} else if (figure.phase == 3) {
			var goal = figure.returnPath.peekLast();
			if (goal == null) {
				figure.x = figure.home.x();
				figure.y = figure.home.y();
				figure.z = figure.home.z();
				figure.yaw = figure.home.yaw();
				figure.phase = 0;
				figure.clock = 0;
				figure.cooldown = 8.0;
				return;
			}
			double dx = goal.x() - figure.x, dz = goal.z() - figure.z;
			if (Math.hypot(dx, dz) < 0.012) figure.returnPath.removeLast();
			else {
				figure.yaw = Math.atan2(dx, -dz);
				moveStillLife(figure, goal.x(), goal.z());
			}
		}
	}

	/**
	 * Limits each step to 5 m/s, or 2 m/s while returning, and sweeps a box 0.38 × scale wide and
	 * 1.65 × scale tall that ignores the figure's own obstacle. A redhead also needs ground with
	 * ny ≥ 0.5 under the destination and won't step off an edge. Returns true when blocked, after
	 * moving up to the contact point.
	 */
	private boolean moveStillLife(StillLife figure, double x, double z) {
		double dx = x - figure.x, dz = z - figure.z;
		double distance = Math.hypot(dx, dz);
		if (distance < 1.0e-10) return false;
		double speed = (figure.phase == 3 ? 2.0 : 5.0) * STEP;
		if (distance > speed) {
			dx *= speed / distance;
			dz *= speed / distance;
			distance = speed;
			x = figure.x + dx;
			z = figure.z + dz;
		}
		double halfWidth = 0.38 * figure.home.scale();
		double bodyHeight = 1.65 * figure.home.scale();
		double centerY = figure.y + bodyHeight * 0.5;
		if (isRedhead(figure.home) && (!surfaceSweep.trace(world, x, figure.y + 0.06, z,
				x, figure.y - 0.10, z, 0.12, 0.005, 0.12, statueBody(figure.home))
				|| surfaceSweep.ny < 0.5)) return true;
		boolean blocked = surfaceSweep.trace(world, figure.x, centerY, figure.z,
				x, centerY, z, halfWidth, bodyHeight * 0.5 - 0.001, halfWidth,
				statueBody(figure.home));
		double amount = blocked ? Math.max(0.0, surfaceSweep.fraction
				- 0.001 / distance) : 1.0;
		figure.x += dx * amount;
		figure.z += dz * amount;
		return blocked;
	}

	public StillLife stillLife(World.Prop prop) {
		for (var figure : stillLives) if (figure.home.equals(prop)) return figure;
		return null;
	}

	/**
	 * Restores the player, Clark and every figure to their starting state. The 4 s scare cooldown,
	 * 2 s damage cooldown and 25 s recognition cooldown give the player a grace period. The figure
	 * cooldowns are 3 s, shorter than the 8 s they get after a normal cycle.
	 */
	public void respawn() {
		resetPosition();
		health = 100;
		stamina = 1;
		deadTime = 0;
		damageFlash = 0.0f;
		clarkGrabTime = -1.0;
		clarkAttackTime = -1.0;
		cameraRoll = 0;
		headDetached = false;
		detachedViewDrop = 0.0;
		throwImpactPending = false;
		throwImpulseTime = 0;
		resetClarkPosition();
		clarkAwake = false;
		clarkChaseTime = 0;
		scareCooldown = 4;
		damageCooldown = 2;
		clarkRecognitionCooldown = CLARK_SIGHT_MEMORY + 3.0;
		clearClarkRoute();
		clarkWalkTime = 0.0;
		clarkMoving = false;
		clearClarkPerception();
		safePositions.clear();
		nextSafeSample = 0.0;
		safeStableSeconds = 0.0;
		clearLocomotionCamera();
		clarkHeadingAnimation = Integer.MIN_VALUE;
		doubleSprinting = false;
		sprinting = false;
		doubleSprintCooldown = 0.0;
		doubleSprintRemaining = 0.0;
		lastSprintPress = Double.NEGATIVE_INFINITY;
		ensureClarkNavigation();
		updateClarkPosture();
		updateClarkLookHeading();
		blood.clear();
		bloodMarks.clear();
		for (var figure : stillLives) {
			figure.x = figure.home.x();
			figure.y = figure.home.y();
			figure.z = figure.home.z();
			figure.yaw = figure.home.yaw();
			figure.phase = 0;
			figure.cooldown = 3.0;
			figure.returnPath.clear();
			figure.attackCooldown = 0;
		}
	}

	private boolean lineOfSight(double ax, double ay, double az, double bx, double by, double bz) {
		return lineOfSight(ax, ay, az, bx, by, bz, null);
	}

	/**
	 * Imported maps use the world's light-segment test. Voxel maps check voxels, with 1.5 cm of
	 * slack at the far end, then ramps, then obstacle boxes, skipping the ignored one (a statue's
	 * own body). Boxes outside the segment's bounds are skipped, and the rest use a slab test on
	 * the segment parameter from 0 to 1.
	 */
	private boolean lineOfSight(double ax, double ay, double az, double bx, double by, double bz,
			World.Obstacle ignored) {
		if (world.imported()) return !world.lightSegmentBlocked(ax, ay, az, bx, by, bz);
		double dx = bx - ax, dy = by - ay, dz = bz - az;
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		var wall = raycast(ax, ay, az, dx, dy, dz, length);
		if (wall != null && wall.distance() < length - 0.015) return false;
		for (var ramp : world.ramps) if (World.rampBlocksLine(ramp, ax, ay, az, bx, by, bz)) return false;
		for (var obstacle : world.obstacles) {
			if (obstacle == ignored || obstacle.maxX() <= Math.min(ax, bx)
					|| obstacle.minX() >= Math.max(ax, bx)
					|| obstacle.maxY() <= Math.min(ay, by)
					|| obstacle.minY() >= Math.max(ay, by)
					|| obstacle.maxZ() <= Math.min(az, bz)
					|| obstacle.minZ() >= Math.max(az, bz)) continue;
			double enter = 0, exit = 1;
			for (int axis = 0; axis < 3 && enter <= exit; axis++) {
				double origin = axis == 0 ? ax : axis == 1 ? ay : az;
				double difference = axis == 0 ? dx : axis == 1 ? dy : dz;
				double low = axis == 0 ? obstacle.minX() : axis == 1 ? obstacle.minY() : obstacle.minZ();
				double high = axis == 0 ? obstacle.maxX() : axis == 1 ? obstacle.maxY() : obstacle.maxZ();
				if (Math.abs(difference) < 1.0e-9) {
					// A segment parallel to this axis and lying outside the slab can't enter the
					// box; exit = -1 marks that.
					if (origin <= low || origin >= high) exit = -1;
				} else {
					double first = (low - origin) / difference;
					double second = (high - origin) / difference;
					enter = Math.max(enter, Math.min(first, second));
					exit = Math.min(exit, Math.max(first, second));
				}
			}
			if (enter < exit && exit > 1.0e-6 && enter < 0.999999) return false;
		}
		return true;
	}

	/**
	 * Finds the obstacle centred on the prop in x and z, with its base at the prop's height,
	 * taller than 1 m but under 3 m, and narrower than 2 m on each horizontal axis. Returns null
	 * when none matches.
	 */
	private World.Obstacle statueBody(World.Prop prop) {
		for (var obstacle : world.obstacles) {
			if (Math.abs((obstacle.minX() + obstacle.maxX()) * 0.5 - prop.x()) < 1.0e-5
					&& Math.abs((obstacle.minZ() + obstacle.maxZ()) * 0.5 - prop.z()) < 1.0e-5
					&& Math.abs(obstacle.minY() - prop.y()) < 1.0e-5
					&& obstacle.maxY() > prop.y() + 1.0
					&& obstacle.maxY() - obstacle.minY() < 3.0
					&& obstacle.maxX() - obstacle.minX() < 2.0
					&& obstacle.maxZ() - obstacle.minZ() < 2.0) return obstacle;
		}
		return null;
	}

	/**
	 * Joins the route at the last point within 1.4 m that can be reached directly at a height
	 * within 3 cm, so Clark doesn't walk back to earlier points. With no such point the path is
	 * cleared, and a repath follows after 0.15 s (1.2 s if the route was empty). Points within 3.5
	 * cm of Clark are dropped straight away.
	 */
	private void adoptClarkRoute(SurfaceNavigation.Route route) {
		var points = route.points();
		int join = -1;
		for (int i = 0; i < points.size(); i++) {
			var point = points.get(i);
			double distance = Math.sqrt((point.x() - clarkX) * (point.x() - clarkX)
					+ (point.z() - clarkZ) * (point.z() - clarkZ)
					+ (point.y() - clarkY) * (point.y() - clarkY));
			if (distance >= 1.4) continue;
			var placement = navigation.traverse(clarkX, clarkY, clarkZ, point.x(), point.z());
			if (placement != null && Math.abs(placement.y() - point.y()) < 0.030) join = i;
		}
		if (join < 0) {
			clarkPath.clear();
			nextRepath = Math.max(nextRepath, points.isEmpty() ? 1.2 : 0.15);
			return;
		}
		clarkPath.clear();
		for (int i = join; i < points.size(); i++) clarkPath.add(points.get(i));
		while (!clarkPath.isEmpty() && Math.hypot(clarkPath.peekFirst().x() - clarkX,
				clarkPath.peekFirst().z() - clarkZ) < 0.035) clarkPath.removeFirst();
		if (clarkPath.isEmpty()) nextRepath = Math.max(nextRepath, 0.65);
	}

	/**
	 * A statue fires once per prop index when it is within 2.5 m of the eye, roughly in front of
	 * the view (cosine ≥ 0.15, about 81°), and visible past its own body.
	 */
	private void updateStatues() {
		for (int n = 0; n < world.props.size(); n++) {
			var prop = world.props.get(n);
			if (!prop.model().equals("archibald") && !prop.model().equals("human_sculpture"))
				continue;
			double dx = prop.x() - x;
			double dy = prop.y() + 1.0 - eyeY();
			double dz = prop.z() - z;
			double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (triggeredStatues.contains(n) || distance > 2.5) continue;
			double cosine = Math.cos(pitch);
			double facing = dx * Math.sin(yaw) * cosine - dy * Math.sin(pitch)
					- dz * Math.cos(yaw) * cosine;
			if (distance > 1.0e-6 && facing / distance < 0.15) continue;
			if (lineOfSight(x, eyeY(), z, prop.x(), prop.y() + 1.0, prop.z(),
					statueBody(prop))) {
				triggeredStatues.add(n);
				event("sound", prop.model().equals("archibald")
						? "archibald_wheelchair_activated" : "statue", "",
						prop.x(), prop.y() + 1.0, prop.z(), 0.90f);
				event("statue", prop.model(), "", prop.x(), prop.y(), prop.z(), 1.0f);
			}
		}
	}

	private void updateNotices() {
		for (var prop : world.props) {
			if (!prop.model().startsWith("sign_") || discoveredNotices.contains(prop.model()))
				continue;
			double dx = prop.x() - x, dz = prop.z() - z;
			double horizontal = Math.hypot(dx, dz);
			if (horizontal > 2.8) continue;
			// The ray is aimed at the sign's base height; more than 15 cm of obstruction before it
			// hides the sign.
			var hit = raycast(x, eyeY(), z, dx, prop.y() - eyeY(),
					dz, Math.hypot(horizontal, prop.y() - eyeY()));
			if (hit != null && hit.distance() < Math.hypot(horizontal, prop.y() - eyeY()) - 0.15)
				continue;
			discoveredNotices.add(prop.model());
			// The fourth notice plays a sound when first seen.
			if (prop.model().equals("sign_4")) sound("statue", 0.45f);
		}
		// On voxel maps, coming within 5.5 m of (83.5, 44.5) switches the television on the first
		// time, unless one with x above 60 was already switched on by hand.
		if (!world.imported() && !televisionActivated
				&& Math.hypot(x - 83.5, z - 44.5) < 5.5) {
			televisionActivated = true;
			switchTelevision(true, 83.5, 1.88, 44.5);
		}
	}

	private void spawnDebris(RayHit hit) {
		while (debris.size() > 56) debris.remove(0);
		for (int i = 0; i < 8; i++) {
			var particle = new Debris(hit.x + .25 + debrisRandom.nextDouble() * .5,
					hit.y + .25 + debrisRandom.nextDouble() * .5,
					hit.z + .25 + debrisRandom.nextDouble() * .5,
					.09 + debrisRandom.nextDouble() * .10, hit.material);
			particle.vx = (debrisRandom.nextDouble() - .5) * 3.0;
			particle.vz = (debrisRandom.nextDouble() - .5) * 3.0;
			particle.vy = 1.2 + debrisRandom.nextDouble() * 2.0;
			particle.life = 2.2 + debrisRandom.nextDouble() * 1.1;
			particle.yaw = debrisRandom.nextDouble() * Math.PI * 2;
			particle.angularVelocity = (debrisRandom.nextDouble() - .5) * 8.0;
			debris.add(particle);
		}
	}

	/**
	 * Debris falls at 9.81 m/s² down to -35 m/s and loses 0.4% of its horizontal speed each tick.
	 * Particles with a non-finite position are removed.
	 */
	private void updateDebris() {
		var iterator = debris.iterator();
		while (iterator.hasNext()) {
			var particle = iterator.next();
			particle.life -= STEP;
			if (particle.life <= 0 || !finitePosition(particle.x, particle.y, particle.z)) {
				iterator.remove();
				continue;
			}
			particle.vy = Math.max(-35, particle.vy - 0.08175);
			moveDebris(particle, 1, particle.vy * STEP);
			moveDebris(particle, 0, particle.vx * STEP);
			moveDebris(particle, 2, particle.vz * STEP);
			particle.vx *= 0.996;
			particle.vz *= 0.996;
			particle.yaw += particle.angularVelocity * STEP;
		}
	}

	/**
	 * Tests a cube with side size against voxels and obstacle boxes, shrunk by 1e-7 as in
	 * overlaps.
	 */
	private boolean debrisOverlaps(Debris particle, double px, double py, double pz) {
		double radius = particle.size * 0.5;
		double epsilon = 1.0e-7;
		for (int by = floor(py - radius + epsilon); by <= floor(py + radius - epsilon); by++)
			for (int bz = floor(pz - radius + epsilon); bz <= floor(pz + radius - epsilon); bz++)
				for (int bx = floor(px - radius + epsilon); bx <= floor(px + radius - epsilon); bx++)
					if (world.solid(bx, by, bz)) return true;
		return world.intersectsObstacle(px - radius + epsilon, py - radius + epsilon,
				pz - radius + epsilon, px + radius - epsilon, py + radius - epsilon,
				pz + radius - epsilon);
	}

	/**
	 * Moves in pieces of at most 0.12 m and uses a 14-step bisection to find the contact. A wall
	 * reverses horizontal speed at 30%. A floor stops vertical speed below 0.4 m/s, bounces it
	 * back at 36% otherwise, and keeps 66% of horizontal speed.
	 */
	private void moveDebris(Debris particle, int axis, double displacement) {
		if (displacement == 0) return;
		int steps = Math.max(1, (int) Math.ceil(Math.abs(displacement) / 0.12));
		double part = displacement / steps;
		for (int step = 0; step < steps; step++) {
			double nx = particle.x + (axis == 0 ? part : 0);
			double ny = particle.y + (axis == 1 ? part : 0);
			double nz = particle.z + (axis == 2 ? part : 0);
			if (!debrisOverlaps(particle, nx, ny, nz)) {
				particle.x = nx;
				particle.y = ny;
				particle.z = nz;
				continue;
			}
			double low = 0, high = 1;
			for (int i = 0; i < 14; i++) {
				double mid = (low + high) * 0.5;
				if (debrisOverlaps(particle, particle.x + (axis == 0 ? part * mid : 0),
						particle.y + (axis == 1 ? part * mid : 0),
						particle.z + (axis == 2 ? part * mid : 0))) high = mid;
				else low = mid;
			}
			if (axis == 0) {
				particle.x += part * low;
				particle.vx *= -0.30;
			} else if (axis == 2) {
				particle.z += part * low;
				particle.vz *= -0.30;
			} else {
				particle.y += part * low;
				particle.vy = Math.abs(particle.vy) < 0.40 ? 0.0 : -particle.vy * 0.36;
				particle.vx *= 0.66;
				particle.vz *= 0.66;
				particle.angularVelocity *= 0.75;
			}
			return;
		}
	}

	/**
	 * Imported maps are refused with an IOException. The checkpoint is written to a .tmp sibling
	 * and then moved over the target, atomically where the file system allows it, so the target is
	 * never left half written. The field order must match load exactly.
	 */
	public void save(Path target) throws IOException {
		if (world.imported()) throw new IOException(
				"Imported-map checkpoint format is still under review");
		Path absolute = target.toAbsolutePath();
		Files.createDirectories(absolute.getParent());
		Path temporary = absolute.resolveSibling(absolute.getFileName() + ".tmp");
		try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
			out.writeInt(0x42454D47); // BEMG
			out.writeInt(6);
			out.writeInt(World.W);
			out.writeInt(World.H);
			out.writeInt(World.D);
			out.writeDouble(x);
			out.writeDouble(y);
			out.writeDouble(z);
			out.writeDouble(yaw);
			out.writeDouble(pitch);
			out.writeBoolean(crouching);
			out.writeBoolean(flashlight);
			out.writeBoolean(clarkAwake);
			out.writeBoolean(generatorOn);
			// A boolean slot that load reads and discards.
			out.writeBoolean(false);
			out.writeDouble(clarkX);
			out.writeDouble(clarkY);
			out.writeDouble(clarkZ);
			// Legacy selection slot followed by sixteen empty inventory amounts.
			out.writeInt(4);
			for (int i = 0; i < 16; i++) {
				out.writeInt(0);
			}
			// No collected items.
			out.writeInt(0);
			var edits = world.edits();
			out.writeInt(edits.size());
			for (var edit : edits) {
				out.writeInt(edit.index());
				out.writeInt(edit.material());
			}
			out.writeDouble(health);
			out.writeDouble(stamina);
			out.writeDouble(clarkChaseTime);
			out.writeInt(clarkAttackCount);
		}
		try {
			Files.move(temporary, absolute, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException notAtomic) {
			Files.move(temporary, absolute, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Every field is read and range-checked, and the file must end right after the last field,
	 * before any state changes, so a rejected file leaves the simulation untouched. Missing fields
	 * in older versions are defaulted: the grid size before version 3, Clark's height before 4,
	 * Clark's saved position before 5 (he goes back to spawn), and health, stamina and chase data
	 * before 6.
	 */
	public void load(Path source) throws IOException {
		if (world.imported()) throw new IOException(
				"Legacy checkpoints cannot be loaded into an imported map");
		try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(source)))) {
			if (in.readInt() != 0x42454D47) throw new IOException("Checkpoint format is not supported");
			int version = in.readInt();
			if (version < 1 || version > 6) throw new IOException("Checkpoint format is not supported");
			int sx = version >= 3 ? in.readInt() : 96, sy = version >= 3 ? in.readInt() : 14,
					sz = version >= 3 ? in.readInt() : 112;
			if (sx < 1 || sy < 1 || sz < 1 || sx > World.W || sy > World.H || sz > World.D)
				throw new IOException("Checkpoint dimensions are not supported");
			double sx0 = in.readDouble(), sy0 = in.readDouble(), sz0 = in.readDouble(),
					saveYaw = in.readDouble(), savePitch = in.readDouble();
			boolean isCrouching = in.readBoolean(), saveFlashlight = in.readBoolean();
			boolean saveClarkAwake = in.readBoolean(), saveGenerator = in.readBoolean();
			in.readBoolean();
			double saveClarkX = in.readDouble();
			double saveClarkY = version >= 4 ? in.readDouble() : 1.0;
			double saveClarkZ = in.readDouble();
			int selectedBlock = in.readInt();
			if (!finitePosition(sx0, sy0, sz0) || !Double.isFinite(saveYaw) || !Double.isFinite(savePitch)
					|| sx0 < 0 || sx0 >= sx || sz0 < 0 || sz0 >= sz || sy0 < 0 || sy0 >= sy
					|| !finitePosition(saveClarkX, saveClarkY, saveClarkZ) || saveClarkX < 0
					|| saveClarkX >= sx || saveClarkZ < 0 || saveClarkZ >= sz
					|| saveClarkY < 0 || saveClarkY + 2.4 > sy
					|| selectedBlock < 1 || selectedBlock > 15)
				throw new IOException("Invalid checkpoint coordinates");
			int[] hotbar = new int[16];
			for (int i = 0; i < hotbar.length; i++) {
				hotbar[i] = in.readInt();
				if (hotbar[i] < 0 || hotbar[i] > 999) throw new IOException("Invalid inventory");
			}
			Set<String> collectedItems = new HashSet<>();
			int collectedCount = in.readInt();
			// Version 1 may list up to three legacy ids; from version 2 on, the count must be 0.
			if (collectedCount < 0 || collectedCount > 3 || version >= 2 && collectedCount != 0)
				throw new IOException("Invalid legacy collection count");
			for (int i = 0; i < collectedCount; i++) {
				String id = in.readUTF();
				// Only the three legacy fuse ids are accepted, each at most once.
				if (!Set.of("fuse_red", "fuse_bath", "fuse_cave").contains(id)
						|| !collectedItems.add(id)) throw new IOException(
						"Invalid legacy collection entry");
			}
			int editVolume = sx * sy * sz;
			int count = in.readInt();
			if (count < 0 || count > editVolume) throw new IOException("Invalid edit count");
			var loadedEdits = new ArrayList<World.Edit>(count);
			for (int n = 0; n < count; n++) {
				int index = in.readInt(), material = in.readInt();
				if (index < 0 || index >= editVolume || material < World.AIR || material > World.GREEN_TILE)
					throw new IOException("Invalid voxel edit");
				// Reinterpret the index from the saved grid dimensions in the current grid.
				int x = index % sx, z = index / sx % sz, yy = index / (sx * sz);
				// Example with a saved 96 × 14 × 112 grid: index 10849 decodes to x 1, z 1, yy 1,
				// and is rebuilt as (1·D + 1)·W + 1 in the current grid.
				int currentIndex = (yy * World.D + z) * World.W + x;
				loadedEdits.add(new World.Edit(
						currentIndex, material));
			}
			double savedHealth = version >= 6 ? in.readDouble() : 100.0;
			double loadedStamina = version >= 6 ? in.readDouble() : 1.0;
			double loadedChaseTime = version >= 6 ? in.readDouble() : 0.0;
			int loadedAttackCount = version >= 6 ? in.readInt() : 0;
			if (!Double.isFinite(savedHealth) || savedHealth < 0 || savedHealth > 100
					|| !Double.isFinite(loadedStamina) || loadedStamina < 0 || loadedStamina > 1
					|| !Double.isFinite(loadedChaseTime) || loadedChaseTime < 0
					|| loadedAttackCount < 0)
				throw new IOException("Invalid encounter state");
			// Any byte after the last field makes the file invalid.
			if (in.read() != -1) throw new IOException("Unexpected checkpoint data");
			// Only edits in the generator column are restored.
			var runtimeEdits = loadedEdits.stream()
					.filter(edit -> edit.index() % World.W == 85
							&& edit.index() / World.W % World.D == 69)
					.toList();
			world.restoreEdits(runtimeEdits);
			x = sx0;
			y = sy0;
			z = sz0;
			yaw = saveYaw;
			// Pitch is clamped to 0.01 rad short of ±π/2.
			pitch = clamp(savePitch, -1.5607963267948965, 1.5607963267948965);
			crouching = isCrouching;
			flashlight = saveFlashlight;
			clarkAwake = saveClarkAwake;
			generatorOn = version >= 2 && saveGenerator;
			finished = false;
			clarkX = version < 5 ? CLARK_SPAWN_X : saveClarkX;
			clarkY = version < 5 ? 1.0 : saveClarkY;
			clarkZ = version < 5 ? CLARK_SPAWN_Z : saveClarkZ;
			clarkYaw = CLARK_FORWARD_YAW;
			stamina = 1.0;
			sprinting = false;
			sprintExhausted = false;
			staminaRecoveryDelay = 0.0;
			clarkChaseTime = 0;
			vz = vy = vx = 0;
			accumulator = 0;
			jumpRequested = jumpHeld = false;
			clarkPath.clear();
			nextRepath = 0;
			events.clear();
			debris.clear();
			waterRipples.clear();
			wasInWater = false;
			rippleDistance = 0;
			// Dropping the navigation makes ensureClarkNavigation build a new one against the
			// restored world.
			navigation = null;
			clarkSearch = null;
			navigationSearchCount = 0;
			clearClarkRoute();
			clarkAttackTime = -1.0;
			clarkMoving = false;
			clarkWalkTime = 0.0;
			scareFlash = 0.0f;
			scareCooldown = 0.0;
			clarkChaseTime = 0.0;
			clarkYaw = CLARK_FORWARD_YAW;
			health = savedHealth;
			stamina = loadedStamina;
			clarkChaseTime = loadedChaseTime;
			clarkAttackCount = loadedAttackCount;
			clarkGrabTime = -1.0;
			throwImpactPending = false;
			throwImpulseTime = 0.0;
			deadTime = 0.0;
			damageFlash = 0.0f;
			cameraRoll = 0.0;
			blood.clear();
			bloodMarks.clear();
			ensureClarkNavigation();
			// Moves Clark to the nearest supported spot in case the saved or spawn position is not
			// on solid ground.
			recoverClarkPlacement();
			updateClarkPosture();
			clarkHeadingAnimation = Integer.MIN_VALUE;
			updateClarkLookHeading();
			clearClarkPerception();
			safePositions.clear();
			nextSafeSample = 0.0;
			safeStableSeconds = 0.0;
			clearLocomotionCamera();
			doubleSprinting = false;
			doubleSprintCooldown = 0.0;
			doubleSprintRemaining = 0.0;
			lastSprintPress = Double.NEGATIVE_INFINITY;
			stillLives.clear();
			for (var prop : world.props) if (isStillLife(prop))
				stillLives.add(new StillLife(prop));
			televisionOn = false;
			televisionActivated = false;
			televisionLight = null;
			triggeredStatues.clear();
			discoveredNotices.clear();
			// A restored player position that overlaps geometry falls back to the world spawn.
			if (overlaps(x, y, z, bodyHeight())) resetPosition();
			// Rewrites the generator's indicator block so it matches the loaded generator flag.
			world.set(85, 2, 69, generatorOn ? World.LIGHT : World.RED);
		} catch (EOFException eof) {
			throw new IOException("Checkpoint is truncated", eof);
		}
	}
}
