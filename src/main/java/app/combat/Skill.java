/*
 * Defines a battle skill and plays it out one frame at a time. A skill is built from one
 * definition line by parse() or copied with the copy constructor. setup() then stores the start
 * and target points, clears the run counters and calls start(), which gives the figures their
 * opening animations and sounds. After that the caller invokes update() once per frame; it picks a
 * state machine by behavior and moves the Human figures in the given vector, their overlay
 * sprites, the shared GameState brightness and, for behavior 4, the opposing side's battlers. The
 * static fields game, bonusApplied, dimDone and finished are shared by every skill, so one skill's
 * steps can gate another's, and phase and stepIndex record the last checkpoint for toString()
 * after an exception sets failed.
 */
package app.combat;

import app.data.Battler;
import app.data.ImageRef;
import game.core.GameState;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.geom.Bezier;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import ralrarex.android.math2.MathUtils;
import ralrarex.android.ui.Sprite;
import ralrarex.config.GameConfig;

/**
 * A battle skill: parse() parses one definition line, then setup() and start() prepare it and
 * update() advances it one frame at a time, driving the Human figures it is handed according to
 * behavior.
 */
public final class Skill extends ImageRef
{
    /**
     * Shared by all skills: behaviors 8 and 9 change the game's brightness only while this is
     * false, and set it to true as they do, so each change happens once until the flag is cleared
     * again.
     */
    public static boolean dimDone;
    /**
     * Read by behavior 4 in state 4, which holds the actor there until this shared flag is true;
     * the code in this class only ever sets it to false.
     */
    public static boolean finished;
    /**
     * Lazily filled by parse(), so parse() must run before update(), start() or getCharge() touch
     * it.
     */
    public static GameState game;
    /**
     * Set by update() and start() just before they rethrow an exception, so a caller can tell that
     * the skill broke partway through; nothing here clears it again.
     */
    public boolean failed;
    /**
     * Pixel steps for behavior 0: the first figure moves left by 1, 2 and 3 on three calls, 6 in
     * total, and later right by the same steps, so it ends where it began.
     */
    private static final int[] offsets = { 1, 2, 3 };
    /**
     * Sub-state of the overlay sprite in behaviors 4, 6, 7 and 8, kept apart from state so the
     * thrown sprite and the figure can each progress in the same call.
     */
    private int stage;
    /**
     * Multipurpose counter whose meaning depends on behavior and state: a call count, the index of
     * the figure now animating in behavior 2, a curve parameter from 0 to 4096, or a fall speed
     * scaled by 4096 in behavior 8.
     */
    private int timer;
    /**
     * Current step of the behavior's state machine; setup() sets 0, then start() sets -1 for
     * behaviors 5 and 6 or -2 for behavior 8, so those begin with a delay or a spawn step.
     */
    private int state;
    /**
     * With targetY, the point handed to setup() that the attack paths aim at, often with fixed
     * offsets such as targetX + 40 or targetY - 48.
     */
    private int targetX;
    /**
     * Curve parameter for the overlay flights in behaviors 3, 4, 6 and 7, counted up to a cap of
     * 4096; setup() resets it to 0 before each run.
     */
    private int progress;
    /**
     * With originY, the point the actor returns to; behavior 3 overwrites both with the release
     * point of the thrown sprite.
     */
    private int originX;
    /**
     * With driftY, the per-call nudge behavior 6 gives the actor while its thrown sprite is out.
     */
    private int driftX;
    /**
     * Calls behavior 1 waits in state 2, after its figures line up, before it reports the end.
     */
    private int waitCount;
    /**
     * Vertical speed in tenths of a pixel per call for the hops in behaviors 5, 6 and 9; the move
     * is speed / 10, truncated, so negative values lower y.
     */
    private int speed;
    private int driftY;
    private int originY;
    private int targetY;
    /**
     * Calls to wait before behaviors 3, 5 and 6 leave state -1; start() sets it to slot * 5, so
     * later slots begin later.
     */
    private int delay;


    /**
     * Shared by all skills and cleared by setup() and start(); the first behavior-4 skill to reach
     * state 4 afterwards sets it and hands out the bonus, so the bonus is given once per start,
     * not once per skill.
     */
    public static boolean bonusApplied;
    /**
     * Chooses the branch in start() and update(); values 0 to 10 have branches, and any other
     * value leaves the figures untouched, with start() returning true and update() returning 0.
     */
    public int behavior;
    /**
     * -1 before the skill has run, 0 while start() runs and 1 once update() has been called;
     * toString() reports it.
     */
    public int phase;
    /**
     * Last checkpoint reached inside start() or update(); an exception leaves it at the last step
     * passed, and toString() prints it.
     */
    public int stepIndex;
    public int recoil;
    /**
     * Parsed from the definition line; isReady() compares the count against it, and getCharge()
     * reads it as a percentage of the timer's duration.
     */
    public int cost;
    /**
     * 1 keeps isReady() false. A loop value of 0 sets it to 0. It is the only field read() and
     * write() persist.
     */
    public byte mode;
    /**
     * Parsed as a byte from the definition line; in this class its only effect is that 0 clears
     * mode.
     */
    public byte loop;
    /**
     * For behavior 0: when true, start() uses animation 81 rather than 80 and update() steps the
     * first figure back and forth before the animation plays; when false, update() goes straight
     * to state 4.
     */
    public boolean forwardOnly;
    /**
     * For behavior 0: when true only the first figure gets animation 73 and has its frame stepped;
     * setup() sets it on every run from its own argument.
     */
    public boolean onlyFirst;
    public String name;
    public String label;
    public int level;
    public int power;
    public int type;
    /**
     * Sum of the bonuses behavior 4 gives the opposing lanes' first battlers; the copy constructor
     * starts it at 0 and nothing here lowers it.
     */
    public int bonusTotal;
    public int rank;
    public int damage;
    public int range;

    /**
     * Both shared flags start false, so the first brightness change can run and behavior 4's state
     * 4 waits until finished is set.
     */
    static
    {
        dimDone = false;
        finished = false;
    }

    /**
     * phase and stepIndex start at -1 to show the skill has not run yet, and mode starts at 1 so
     * isReady() stays false until parse() or the copy constructor sees a loop of 0.
     */
    public Skill()
    {
        this.phase = -1;
        this.stepIndex = -1;
        this.failed = false;
        this.mode = 1;
        this.state = 0;
        this.waitCount = 0;
        this.timer = 0;
        this.speed = 0;
        this.progress = 0;
        this.stage = 0;
        this.driftX = 0;
        this.driftY = 0;
        this.originX = 0;
        this.originY = 0;
        this.targetX = 0;
        this.targetY = 0;

        this.delay = 0;
        this.forwardOnly = false;
        this.onlyFirst = false;
    }

    /**
     * Copies only the definition fields and starts with fresh runtime state. bonusTotal is reset
     * to 0.
     */
    public Skill(final Skill source)
    {
        // The run counters are set exactly as in the no-argument constructor, so a copy behaves
        // like a freshly parsed skill until setup() is called.
        this.phase = -1;
        this.stepIndex = -1;
        this.failed = false;
        this.mode = 1;
        this.state = 0;
        this.waitCount = 0;
        this.timer = 0;
        this.speed = 0;
        this.progress = 0;
        this.stage = 0;
        this.driftX = 0;
        this.driftY = 0;
        this.originX = 0;
        this.originY = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.delay = 0;
        this.forwardOnly = false;
        this.onlyFirst = false;
        this.sheetId = source.sheetId;
        this.name = source.name;
        this.level = source.level;
        this.type = source.type;
        this.power = source.power;
        this.cost = source.cost;
        this.recoil = source.recoil;
        this.label = source.label;
        this.behavior = source.behavior;
        this.loop = source.loop;
        // Same rule as in parse(): a loop value of 0 turns mode off so isReady() can become true.
        if (this.loop == 0)
        {
            this.mode = 0;
        }
        this.damage = source.damage;
        this.range = source.range;
        this.rank = source.rank;
        this.bonusTotal = 0;
    }

    /**
     * Parses one whitespace-token line in this fixed order: name, level, type, power, cost,
     * recoil, label, behavior, loop, damage, range, rank. Reordering the reads shifts every
     * later field.
     */
    public static Skill parse(final String line, final int sheetId)
    {
        if (Skill.game == null)
        {
            Skill.game = GameState.getInstance();
        }
        final Skill skill = new Skill();
        // setTokens is static and the nextString()/nextInt() calls that follow consume its tokens
        // in turn, so the reads must keep this order and no other parse may run between them.
        StringUtil.setTokens(line);
        skill.sheetId = sheetId;
        skill.name = StringUtil.nextString();
        skill.level = StringUtil.nextInt();
        skill.type = StringUtil.nextInt();
        skill.power = StringUtil.nextInt();
        skill.cost = StringUtil.nextInt();
        skill.recoil = StringUtil.nextInt();
        skill.label = StringUtil.nextString();
        skill.behavior = StringUtil.nextInt();
        // The value is cast to byte, so only its low 8 bits are kept; for example 256 becomes 0
        // and clears mode.
        skill.loop = (byte)StringUtil.nextInt();
        if (skill.loop == 0)
        {
            skill.mode = 0;
        }
        skill.damage = StringUtil.nextInt();
        skill.range = StringUtil.nextInt();
        skill.rank = StringUtil.nextInt();
        return skill;
    }

    // Returns 0 while the skill is running, 1 on a hit frame and 2 once it has finished.
    public final int update(final Vector sprites, final BattleSide side, final BattleSide other, final int slot)
    {
        // Each call marks phase 1 and restarts the checkpoint at 0, so after an exception
        // stepIndex shows how far this call got.
        this.phase = 1;
        this.stepIndex = 0;
        try
        {
            // Behavior 0: an optional step back, pause and step forward of the first figure, then
            // the animation of one or all figures plays until it ends.
            if (this.behavior == 0)
            {
                this.stepIndex = 1;
                // State 0 moves nothing; forwardOnly chooses between the step-back path in state 1
                // and going straight to the animation in state 4, which runs on the next call.
                if (this.state == 0)
                {
                    if (this.forwardOnly)
                    {
                        this.timer = 0;
                        this.state = 1;
                    }
                    else
                    {
                        this.state = 4;
                    }
                }
                else if (this.state == 1)
                {
                    this.stepIndex = 2;
                    final Human actor = (Human) sprites.firstElement();
                    // timer runs 0, 1, 2 here as an index into offsets; on the fourth call it
                    // equals offsets.length and the effect fires instead.
                    if (this.timer < Skill.offsets.length)
                    {
                        actor.posX -= Skill.offsets[this.timer];
                        ++this.timer;
                    }
                    else
                    {
                        // Effect 4 is queued at the figure's x and 30 pixels less in y once it has
                        // stepped back; state 2 then holds for 20 calls.
                        Skill.game.queueEffect(4, (int)actor.posX, (int)actor.posY - 30, 1);
                        this.state = 2;
                        this.timer = 20;
                    }
                }
                else if (this.state == 2)
                {
                    this.stepIndex = 3;
                    // Counts 20 down to 0, one per call, before the figure steps forward; timer is
                    // left at 0 so state 3 indexes offsets from the start.
                    --this.timer;
                    if (this.timer <= 0)
                    {
                        this.timer = 0;
                        this.state = 3;
                    }
                }
                else if (this.state == 3)
                {
                    this.stepIndex = 4;
                    final Human actor = (Human) sprites.firstElement();
                    // Uses the same offsets in the same order, adding where state 1 subtracted, so
                    // the net shift is zero.
                    if (this.timer < Skill.offsets.length)
                    {
                        actor.posX += Skill.offsets[this.timer];
                        ++this.timer;
                    }
                    else
                    {
                        this.state = 4;
                    }
                }
                else if (this.state == 4)
                {
                    this.stepIndex = 5;
                    // With onlyFirst only the lead figure's frame advances; otherwise every figure
                    // in the vector moves on together.
                    if (this.onlyFirst)
                    {
                        ++((Human) sprites.firstElement()).animFrame;
                    }
                    else
                    {
                        for (int i = 0; i < sprites.size(); ++i)
                        {
                            ++((Human) sprites.elementAt(i)).animFrame;
                        }
                    }
                    this.stepIndex = 6;
                    // The end and the hit are judged from the first figure only: animFrame at or
                    // past its animation's frame count ends the skill with 2, and a frame whose
                    // part 0 holds -99 at index 1 reports the hit with 1.
                    final Human actor = (Human) sprites.firstElement();
                    final Sprite animSet = Skill.game.figureSprites.sprites[actor.getAnimIndex()];
                    final int[] frameData = animSet.getPart(actor.animFrame, 0);
                    if (animSet.getFrameCount() <= actor.animFrame)
                    {
                        return 2;
                    }
                    if (frameData[1] == -99)
                    {
                        return 1;
                    }
                }
            }
            // Behavior 1: the whole group runs off to the left, is placed to the right of the
            // scroll position and runs back in to line up from originX, 16 pixels apart.
            if (this.behavior == 1)
            {
                this.stepIndex = 7;
                if (this.state == 0)
                {
                    this.stepIndex = 8;
                    for (int i = 0; i < sprites.size(); ++i)
                    {
                        final Human actor = (Human) sprites.elementAt(i);
                        actor.advanceAnim();
                        // Each figure moves 24 pixels left per call, and each of its overlays gets
                        // the figure's x so it travels along.
                        actor.posX -= 24.0f;
                        for (int k = 0; k < actor.overlays.size(); ++k)
                        {
                            ((int[])actor.overlays.elementAt(k))[0] = (int) actor.posX;
                        }
                    }
                    this.stepIndex = 9;
                    final Human last = (Human) sprites.lastElement();
                    // The wrap waits for the last figure to pass 80 pixels left of scrollX, plus
                    // 10 more per slot, so higher slots run a little further; the figures are then
                    // placed from scrollX + 240 in 16-pixel steps and lose their overlays.
                    if (last.posX < Skill.game.scrollX - 80 - slot * 10)
                    {
                        final int startX = Skill.game.scrollX + 240;
                        for (int i = 0; i < sprites.size(); ++i)
                        {
                            final Human actor = (Human) sprites.elementAt(i);
                            actor.posX = i * 16 + startX;
                            actor.overlays.removeAllElements();
                        }
                        // The state checks that follow are separate ifs, so state 1 already runs
                        // in this same call.
                        this.state = 1;
                    }
                }
                if (this.state == 1)
                {
                    this.stepIndex = 10;
                    final Human first = (Human) sprites.firstElement();
                    // abs is the distance from scrollX + originX to 240 and serves as the
                    // reference for slowing down; remaining is how far the lead figure still is
                    // from originX.
                    final int abs = Math.abs(240 - (Skill.game.scrollX + this.originX));
                    int remaining = (int) first.posX - this.originX;
                    this.stepIndex = 11;
                    // The step shrinks as the group nears originX but never below 35 percent of
                    // 24. Example: abs 200 and remaining 100 give 50 percent and a step of 12;
                    // remaining 40 gives 20 percent, raised to 35, and a step of 8.
                    int percent = remaining * 100 / abs;
                    if (percent < 35)
                    {
                        percent = 35;
                    }
                    final int step = percent * 24 / 100;
                    this.stepIndex = 12;
                    // Once the next step would pass originX, every figure snaps to originX + i *
                    // 16 on frame 0 and the call reports the hit.
                    if (remaining < step)
                    {
                        this.stepIndex = 13;
                        for (int i = 0; i < sprites.size(); ++i)
                        {
                            final Human actor = (Human) sprites.elementAt(i);
                            actor.posX = this.originX + i * 16;
                            actor.animFrame = 0;
                        }
                        // waitCount 2 counts down in state 2 as 1, 0, -1, so the skill ends with 2
                        // on the third call after the hit.
                        this.waitCount = 2;
                        this.state = 2;
                        return 1;
                    }
                    this.stepIndex = 14;
                    for (int i = 0; i < sprites.size(); ++i)
                    {
                        final Human actor = (Human) sprites.elementAt(i);
                        actor.advanceAnim();
                        actor.posX -= step;
                    }
                }
                if (this.state == 2)
                {
                    this.stepIndex = 15;
                    for (int i = 0; i < sprites.size(); ++i)
                    {
                        ((Human)sprites.elementAt(i)).animFrame = 0;
                    }
                    --this.waitCount;
                    if (this.waitCount < 0)
                    {
                        return 2;
                    }
                }
            }
            // Behavior 2: figures from index timer down to 0 play animation 14 one after another,
            // then figure 0 moves to the target and arcs back to the origin.
            if (this.behavior == 2)
            {
                this.stepIndex = 16;
                // Figures after the lead unwind: those on animation 14 step their frame back to 0
                // and then switch to animation 6, the rest advance. This starts on the call after
                // state 0 ends, because state is tested here before it changes.
                if (this.state > 0)
                {
                    for (int k = 1; k < sprites.size(); ++k)
                    {
                        final Human actor = (Human) sprites.elementAt(k);
                        if (actor.getAnimIndex() == 14)
                        {
                            --actor.animFrame;
                            if (actor.animFrame < 0)
                            {
                                actor.animFrame = 0;
                                actor.setBaseAnim(6);
                            }
                        }
                        else
                        {
                            actor.advanceAnim();
                        }
                    }
                }
                this.stepIndex = 17;
                if (this.state == 0)
                {
                    this.stepIndex = 18;
                    // timer starts as the index start() chose, at most 6, and walks down. Each
                    // figure plays to its last frame, which it keeps, then hands animation 14 to
                    // the figure before it; after figure 0 is done, timer is reset to 0 and figure
                    // 0 switches to animation 15.
                    final Human actor = (Human) sprites.elementAt(this.timer);
                    ++actor.animFrame;
                    final Sprite animSet = Skill.game.figureSprites.sprites[actor.getAnimIndex()];
                    this.stepIndex = 19;
                    if (animSet.getFrameCount() <= actor.animFrame)
                    {
                        actor.animFrame = animSet.getFrameCount() - 1;
                        this.stepIndex = 20;
                        --this.timer;
                        if (this.timer >= 0)
                        {
                            ((Human) sprites.elementAt(this.timer)).setBaseAnim(14);
                        }
                        else
                        {
                            this.timer = 0;
                            ((Human) sprites.elementAt(this.timer)).setBaseAnim(15);
                            this.state = 1;
                        }
                    }
                }
                if (this.state == 1)
                {
                    this.stepIndex = 21;
                    // timer is 0 by now, so this is always the lead figure.
                    final Human actor = (Human) sprites.elementAt(this.timer);
                    actor.advanceAnim();
                    this.stepIndex = 22;
                    final int fromX = this.targetX;
                    final int fromY = this.targetY;
                    final int dx = fromX - (int) actor.posX;
                    final int dy = fromY - (int) actor.posY;
                    // dist is the int distance from the figure to the target, and the step is 12 -
                    // slot pixels per call, so higher slots move more slowly.
                    final int dist = (int)MathUtils.sqrt(dx * dx + dy * dy);
                    this.stepIndex = 23;
                    final int step = 12 - slot;
                    // When one step would reach the target, the figure snaps onto it, the hit is
                    // reported with 1, and state 2 runs from the next call.
                    if (step >= dist)
                    {
                        actor.posX = this.targetX;
                        actor.posY = this.targetY;
                        this.state = 2;
                        return 1;
                    }
                    this.stepIndex = 24;
                    // The move is the direction in whole percent scaled by the step, in integer
                    // math. Example: dx 30, dy 40, dist 50 and step 12 give 60 * 12 / 100 = 7 and
                    // 80 * 12 / 100 = 9, slightly under the full step.
                    final int moveX = dx * 100 / dist * step / 100;
                    final int moveY = dy * 100 / dist * step / 100;
                    actor.posX += moveX;
                    actor.posY += moveY;
                }
                if (this.state == 2)
                {
                    this.stepIndex = 25;
                    final Human actor = (Human) sprites.elementAt(0);
                    // timer grows 160 per call, so reaching the 4096 cap takes 26 calls; the first
                    // 12 keep the current animation running, and from 2048 on animation 16 is
                    // used.
                    this.timer += 160;
                    final int[] offset = new int[2];
                    this.stepIndex = 26;
                    if (this.timer < 2048)
                    {
                        actor.advanceAnim();
                    }
                    else
                    {
                        this.stepIndex = 27;
                        actor.setBaseAnim(16);
                        // The frame of animation 16 follows the curve parameter; below 2560 the
                        // result is 0 or negative and is held at 0. Example: 3360 gives 800 / 768
                        // = 1, and 4160 gives 1600 / 768 = 2.
                        actor.animFrame = (this.timer - 2560) / 768;
                        if (actor.animFrame < 0)
                        {
                            actor.animFrame = 0;
                        }
                    }
                    if (4096 < this.timer)
                    {
                        this.timer = 4096;
                    }
                    this.stepIndex = 28;
                    // Bezier.interpolate gets the target, a point at targetX + 40 and originY -
                    // 120, and the origin, with the parameter capped at 4096, and writes the
                    // figure's position into offset.
                    Bezier.interpolate(this.targetX, this.targetY, this.targetX + 40, this.originY - 80 - 40, this.originX, this.originY, this.timer, offset);
                    actor.posX = offset[0];
                    actor.posY = offset[1];
                    // Reaching the cap sets state 3, and the separate check below returns 2 in
                    // this same call.
                    if (4096 <= this.timer)
                    {
                        this.state = 3;
                    }
                }
                if (this.state == 3)
                {
                    return 2;
                }
            }
            // Behavior 5: after a per-slot delay the lead figure hops while moving left, dives at
            // the target and arcs back to the origin; figures after the lead only keep animating.
            if (this.behavior == 5)
            {
                this.stepIndex = 29;
                for (int k = 1; k < sprites.size(); ++k)
                {
                    ((Human)sprites.elementAt(k)).advanceAnim();
                }
                final Human actor = (Human) sprites.elementAt(0);
                this.stepIndex = 30;
                if (this.state == -1)
                {
                    // delay is decremented before the test, so a delay of 0 from slot 0 starts
                    // state 0 in this same call, and slot 2 waits 10 calls.
                    --this.delay;
                    if (this.delay <= 0)
                    {
                        this.state = 0;
                    }
                }
                this.stepIndex = 31;
                if (this.state == 0)
                {
                    // The hop begins on the third call: speed becomes -90 at timer 2, and from
                    // timer 3 the figure moves 2 left and speed / 10 in y. speed rises by 6 per
                    // call but is reset to -1 once positive, so y only ever decreases here, by 9,
                    // 8, 7, 7, 6 and so on.
                    ++this.timer;
                    if (this.timer == 2)
                    {
                        this.speed = -90;
                    }
                    this.stepIndex = 32;
                    if (3 <= this.timer)
                    {
                        actor.posX -= 2.0f;
                        actor.posY += (float)(this.speed / 10);
                        // Once the figure is more than 58 below originY in y, it is clamped to
                        // originY - 58 and state 1 begins; returning 0 skips the frame choice
                        // below.
                        if (58.0f < this.originY - actor.posY)
                        {
                            actor.posY = this.originY - 58;
                            this.state = 1;
                            this.timer = 0;
                            return 0;
                        }
                        this.speed += 6;
                        if (this.speed > 0)
                        {
                            this.speed = -1;
                        }
                    }
                    this.stepIndex = 33;
                    // Frames are set only on the listed timer values and kept in between: 0 at the
                    // start, 1 from 3, 2 from 5, then animation 15 from 7, which advances after
                    // that.
                    if (this.timer <= 0)
                    {
                        actor.animFrame = 0;
                    }
                    else if (this.timer == 3)
                    {
                        actor.animFrame = 1;
                    }
                    else if (this.timer == 5)
                    {
                        actor.animFrame = 2;
                    }
                    else if (this.timer == 7)
                    {
                        actor.setBaseAnim(15);
                        actor.animFrame = 0;
                    }
                    else if (7 <= this.timer)
                    {
                        actor.advanceAnim();
                    }
                }
                else if (this.state == 1)
                {
                    this.stepIndex = 34;
                    // Each time advanceAnim() returns true, animation 28 is set and timer counts
                    // up; the second such call switches to animation 18 on frame 0 and starts the
                    // dive in state 2.
                    if (actor.advanceAnim())
                    {
                        actor.setBaseAnim(28);
                        ++this.timer;
                        if (1 < this.timer)
                        {
                            this.timer = 0;
                            this.state = 2;
                            actor.setBaseAnim(18);
                            actor.animFrame = 0;
                        }
                    }
                }
                else if (this.state == 2)
                {
                    this.stepIndex = 35;
                    // The dive gains a pixel per call: the step is timer + 16, so 17, 18, 19 and
                    // so on, with the same whole-percent scaling; for dx 60, dy 80 and dist 100
                    // the first move is 10 and 13. Within 16 pixels the hit is reported and
                    // animation 19 starts.
                    ++this.timer;
                    final int fromX = this.targetX;
                    final int fromY = this.targetY;
                    final int dx = fromX - (int) actor.posX;
                    final int dy = fromY - (int) actor.posY;
                    final int dist = (int)MathUtils.sqrt(dx * dx + dy * dy);
                    this.stepIndex = 36;
                    if (16 > dist)
                    {
                        this.timer = 0;
                        this.state = 3;
                        actor.setBaseAnim(19);
                        actor.animFrame = 0;
                        return 1;
                    }
                    final int x_step = this.timer + 16;
                    final int y_step = this.timer + 16;
                    final int moveX = dx * 100 / dist * x_step / 100;
                    final int moveY = dy * 100 / dist * y_step / 100;
                    actor.posX += moveX;
                    actor.posY += moveY;
                }
                else if (this.state == 3)
                {
                    this.stepIndex = 37;
                    final Human lead = (Human) sprites.elementAt(0);
                    // The same return arc as behavior 2's state 2: 160 per call, animation 16 from
                    // 2048 with frames from (timer - 2560) / 768, and the end reported with 2 once
                    // the parameter reaches 4096.
                    this.timer += 160;
                    final int[] offset2 = new int[2];
                    if (this.timer < 2048)
                    {
                        lead.advanceAnim();
                    }
                    else
                    {
                        this.stepIndex = 38;
                        lead.setBaseAnim(16);
                        lead.animFrame = (this.timer - 2560) / 768;
                        if (lead.animFrame < 0)
                        {
                            lead.animFrame = 0;
                        }
                    }
                    this.stepIndex = 39;
                    if (4096 < this.timer)
                    {
                        this.timer = 4096;
                    }
                    Bezier.interpolate(this.targetX, this.targetY, this.targetX + 40, this.originY - 80 - 40, this.originX, this.originY, this.timer, offset2);
                    lead.posX = offset2[0];
                    lead.posY = offset2[1];
                    if (4096 <= this.timer)
                    {
                        return 2;
                    }
                }
                else if (this.state == 4)
                {
                    // State 4 runs the figure 16 pixels left per call until it is 80 pixels left
                    // of scrollX, then puts it at originX and y 0 with animation 16 for the drop
                    // in state 5.
                    this.stepIndex = 40;
                    actor.advanceAnim();
                    actor.posX -= 16.0f;
                    if (actor.posX < Skill.game.scrollX - 80)
                    {
                        this.timer = 0;
                        this.state = 5;
                        actor.setBaseAnim(16);
                        actor.animFrame = 0;
                        actor.posX = this.originX;
                        actor.posY = 0.0f;
                    }
                }
                else if (this.state == 5)
                {
                    this.stepIndex = 41;
                    // The drop gains a pixel per call, 9, 10, 11 and so on, and stops exactly on
                    // originY once it would pass it.
                    ++this.timer;
                    actor.posY += this.timer + 8;
                    if (this.originY < actor.posY)
                    {
                        actor.posY = this.originY;
                        return 2;
                    }
                }
            }
            // Behavior 3 needs a second figure: the lead throws a sprite to the target, then the
            // figure at index 1 is removed, the slot's totalHp drops by slotCapacity[slot] and the
            // lane is refilled.
            if (this.behavior == 3)
            {
                this.stepIndex = 42;
                if (this.state == 0)
                {
                    if (sprites.size() < 2)
                    {
                        return 2;
                    }
                    this.stepIndex = 43;
                    final Human actor = (Human) sprites.elementAt(0);
                    ++actor.animFrame;
                    // The -99 cue in the lead's current frame marks the release; sprite 44 starts
                    // 8 and 16 past the frame's values at indices 6 and 7, and that spot becomes
                    // the origin of the flight.
                    final int[] frameData = Skill.game.figureSprites.sprites[actor.getAnimIndex()].getPart(actor.animFrame, 0);
                    this.stepIndex = 44;
                    if (frameData[1] == -99)
                    {
                        this.state = -1;
                        actor.addSprite(0, 44, 0, (int) actor.posX + frameData[6] + 8, (int) actor.posY + frameData[7] + 16, 0);
                        this.originX = (int) actor.posX + frameData[6] + 8;
                        this.originY = (int) actor.posY + frameData[7] + 16;
                        this.timer = 0;
                        // delay is set to 0, so the state -1 check below moves on to state 1 in
                        // this same call.
                        this.delay = 0;
                    }
                }
                if (this.state == -1)
                {
                    --this.delay;
                    if (this.delay <= 0)
                    {
                        this.state = 1;
                    }
                }
                if (this.state == 1)
                {
                    this.stepIndex = 45;
                    // The flight speeds up: each call adds 256 - slot * 64 plus 4 times the calls
                    // so far. For slot 0 that is 256, 260, 264 and so on, reaching 4096 on the
                    // fifteenth call; slot 1 starts at 192.
                    this.progress += 256 - slot * 64;
                    this.progress += this.timer * 4;
                    ++this.timer;
                    final int[] point = new int[2];
                    if (4096 < this.progress)
                    {
                        this.progress = 4096;
                    }
                    this.stepIndex = 45;
                    // The curve runs from the release point through targetX + 45 at targetY - 40 -
                    // slot * 40 to targetX + 2, targetY - 4; only the first overlay follows it.
                    Bezier.interpolate(this.originX, this.originY, this.targetX + 45, this.targetY - 40 - slot * 40, this.targetX + 2, this.targetY - 4, this.progress, point);
                    final Human actor = (Human) sprites.elementAt(0);
                    this.stepIndex = 46;
                    if (actor.overlays.size() > 0)
                    {
                        final int[] overlay = (int[]) actor.overlays.elementAt(0);
                        overlay[0] = point[0];
                        overlay[1] = point[1];
                    }
                    this.stepIndex = 47;
                    if (4096 <= this.progress)
                    {
                        // At the end of the flight effect 1 is queued 22 pixels less in y than the
                        // landing point, and the hit is reported.
                        Skill.game.queueEffect(1, point[0], point[1] - 22, 2);
                        this.state = 2;
                        return 1;
                    }
                }
                if (this.state == 2)
                {
                    this.stepIndex = 48;
                    ((Human) sprites.elementAt(0)).overlays.removeAllElements();
                    // Index 1 is the figure start() gave mode 1.
                    sprites.removeElementAt(1);
                    side.totalHp[slot] -= side.slotCapacity[slot];
                    // The lane is refilled to countInRow(slot) figures but never past 20: a row of
                    // 25 fills to 20, a row of 7 to 7. Each new figure copies the last one's y and
                    // facing, sits 16 pixels to its right, and applyStatus runs after every
                    // addition.
                    final int row = side.countInRow(slot);
                    int limit = 20;
                    if (limit >= row)
                    {
                        limit = row;
                    }
                    while (side.lanes[slot].size() < limit)
                    {
                        final Human newActor = new Human();
                        final Human lastActor = (Human) side.lanes[slot].lastElement();
                        newActor.posX = lastActor.posX + 16.0f;
                        newActor.posY = lastActor.posY;
                        newActor.facing = lastActor.facing;
                        newActor.defaultMode = side.slotCapacity[slot];
                        side.lanes[slot].addElement(newActor);
                        side.applyStatus(slot);
                    }
                    return 2;
                }
            }
            // Behavior 4: the actor walks to 40 right of the target, waits for the other lanes,
            // casts a sprite that flies to the target, then hands out a bonus to the opposing
            // lanes and walks back once finished is set.
            if (this.behavior == 4)
            {
                this.stepIndex = 49;
                final Human actor = (Human) sprites.elementAt(0);
                // Overlay handling runs every call before the state steps. In stage 0 each overlay
                // follows a curve from its own start at indices 5 and 6 to targetX + 10, and
                // progress grows by 320 per overlay per call, so a single overlay passes 4096 on
                // the thirteenth call; that plays sound 28, sets stage 1 and reports the hit. In
                // stage 1 each overlay plays its animation once and is removed at its end.
                for (int k = 0; k < actor.overlays.size(); ++k)
                {
                    final int[] overlay = (int[]) actor.overlays.elementAt(k);
                    this.stepIndex = 50;
                    if (this.stage == 0)
                    {
                        this.stepIndex = 51;
                        final int[] point = new int[2];
                        Bezier.interpolate(overlay[5], overlay[6], this.targetX + 20, this.targetY - 20, this.targetX + 10, this.targetY, this.progress, point);
                        overlay[0] = point[0];
                        overlay[1] = point[1];
                        this.progress += 320;
                        if (4096 < this.progress)
                        {
                            Skill.game.playSound(28);
                            this.progress = 4096;
                            this.stage = 1;
                            return 1;
                        }
                    }
                    else if (this.stage == 1)
                    {
                        this.stepIndex = 52;
                        final Sprite animSet = Skill.game.figureSprites.sprites[overlay[2]];
                        ++overlay[3];
                        if (animSet.getFrameCount() <= overlay[3])
                        {
                            actor.overlays.removeElementAt(k);
                        }
                    }
                }
                if (this.state == 0)
                {
                    this.stepIndex = 53;
                    actor.advanceAnim();
                    final int fromX = this.targetX + 40;
                    final int fromY = this.targetY;
                    final int dx = fromX - (int) actor.posX;
                    final int dy = fromY - (int) actor.posY;
                    final int dist = (int)MathUtils.sqrt(dx * dx + dy * dy);
                    this.stepIndex = 54;
                    if (2 <= dist)
                    {
                        // The walk is 2 pixels per call in whole-percent math, so a diagonal can
                        // come out as 1 per axis: dx 30, dy 40 and dist 50 give 60 * 2 / 100 = 1
                        // and 80 * 2 / 100 = 1.
                        final int moveX = dx * 100 / dist * 2 / 100;
                        final int moveY = dy * 100 / dist * 2 / 100;
                        actor.posX += moveX;
                        actor.posY += moveY;
                    }
                    else
                    {
                        // Within 2 pixels the actor snaps to the spot and starts animation 56 to
                        // wait in state 1.
                        this.stepIndex = 55;
                        actor.posX = this.targetX + 40;
                        actor.posY = this.targetY;
                        actor.setBaseAnim(56);
                        actor.animFrame = 0;
                        this.state = 1;
                    }
                }
                else if (this.state == 1)
                {
                    this.stepIndex = 56;
                    // The actor holds here while any lane whose slotResult is not 2 still has its
                    // skill in state 0, so the other skills get going first.
                    for (int k = 0; k < side.skills.length; ++k)
                    {
                        if (side.slotResult[k] != 2)
                        {
                            if (side.skills[k].state == 0)
                            {
                                return 0;
                            }
                        }
                    }
                    this.stepIndex = 57;
                    // Once no other active lane is still in state 0, animation 56 plays to its end
                    // and the cast animation 57 begins.
                    if (actor.advanceAnim())
                    {
                        actor.setBaseAnim(57);
                        actor.animFrame = 0;
                        this.state = 2;
                    }
                }
                else if (this.state == 2)
                {
                    this.stepIndex = 58;
                    ++actor.animFrame;
                    // The cue frame spawns sprite 58 so that its values at indices 6 and 7 line up
                    // with part 2 of the actor's frame, and resets stage so the overlay loop above
                    // starts its flight.
                    final Sprite animSet = Skill.game.figureSprites.sprites[actor.getAnimIndex()];
                    if (actor.animFrame < animSet.getFrameCount())
                    {
                        this.stepIndex = 59;
                        final int[] frameData = animSet.getPart(actor.animFrame, 0);
                        if (frameData[1] == -99)
                        {
                            this.stepIndex = 60;
                            this.stage = 0;
                            final int[] effectFrame = Skill.game.figureSprites.sprites[58].getPart(0, 0);
                            final int[] anchor = animSet.getPart(actor.animFrame, 2);
                            final int spawnX = (int) actor.posX + anchor[6] - effectFrame[6];
                            final int baseY = (int) actor.posY;
                            actor.addSprite(0, 58, 0, spawnX, anchor[7] + baseY - effectFrame[7], 0);
                        }
                    }
                    else
                    {
                        // Once animation 57 runs out, the actor switches to 54 and waits in state
                        // 3 until the stage 1 branch above has removed every overlay.
                        actor.setBaseAnim(54);
                        actor.animFrame = 0;
                        this.state = 3;
                    }
                }
                else if (this.state == 3)
                {
                    this.stepIndex = 60;
                    if (actor.overlays.size() <= 0)
                    {
                        this.state = 4;
                        actor.setBaseAnim(56);
                        actor.animFrame = 0;
                    }
                }
                else if (this.state == 4)
                {
                    this.stepIndex = 61;
                    // The frame is held on the last frame of animation 56 while the bonus is
                    // handed out and finished is awaited.
                    ++actor.animFrame;
                    if (Skill.game.figureSprites.sprites[actor.getAnimIndex()].getFrameCount() <= actor.animFrame)
                    {
                        actor.animFrame = Skill.game.figureSprites.sprites[actor.getAnimIndex()].getFrameCount() - 1;
                    }
                    if (!Skill.bonusApplied)
                    {
                        Skill.bonusApplied = true;
                        this.stepIndex = 62;
                        for (int k = 0; k < other.lanes.length; ++k)
                        {
                            if (other.lanes[k].size() > 0)
                            {
                                this.stepIndex = 63;
                                final Battler battler = (Battler) other.lanes[k].firstElement();
                                battler.stepIndex = 0;
                                // Each lane's first battler gets 10 percent of its attack less
                                // randomRange(1, 4), replaced by randomRange(2, 4) if not positive
                                // and by 20 - randomRange(1, 4) if 20 or more. Example: attack 80
                                // and a roll of 3 give 8 - 3 = 5; attack 300 and a roll of 3 give
                                // 27, which is replaced.
                                int bonus = battler.attack * 10 / 100;
                                bonus -= GameState.randomRange(1, 4);
                                if (bonus <= 0)
                                {
                                    bonus = GameState.randomRange(2, 4);
                                }
                                if (20 <= bonus)
                                {
                                    bonus = 20 - GameState.randomRange(1, 4);
                                }
                                battler.sequenceStep = bonus;
                                this.bonusTotal += bonus;
                            }
                        }
                    }
                    // Until finished is true the actor stays here on the held frame, and the bonus
                    // is not repeated because bonusApplied stays set.
                    if (Skill.finished)
                    {
                        this.stepIndex = 64;
                        this.state = 5;
                        actor.setBaseAnim(55);
                        actor.animFrame = 0;
                    }
                }
                else if (this.state == 5)
                {
                    this.stepIndex = 65;
                    actor.advanceAnim();
                    // The walk back uses the same 2-pixel step toward originX and originY and
                    // reports the end with 2 on arrival.
                    final int fromX = this.originX;
                    final int fromY = this.originY;
                    final int dx = fromX - (int) actor.posX;
                    final int dy = fromY - (int) actor.posY;
                    final int dist = (int)MathUtils.sqrt(dx * dx + dy * dy);
                    this.stepIndex = 66;
                    if (2 > dist)
                    {
                        actor.posX = this.originX;
                        actor.posY = this.originY;
                        return 2;
                    }
                    this.stepIndex = 67;
                    final int moveX = dx * 100 / dist * 2 / 100;
                    final int moveY = dy * 100 / dist * 2 / 100;
                    actor.posX += moveX;
                    actor.posY += moveY;
                }
            }
            // Behavior 6: after a per-slot delay the lead hops, throws sprite 20 that flies to the
            // target and arcs back, drifts while it is out, falls back to the origin, and ends on
            // animation 6, 12 or 13 or when animation 27 finishes.
            if (this.behavior == 6)
            {
                this.stepIndex = 68;
                for (int k = 1; k < sprites.size(); ++k)
                {
                    ((Human)sprites.elementAt(k)).advanceAnim();
                }
                this.stepIndex = 69;
                final Human actor = (Human) sprites.elementAt(0);
                boolean hit = false;
                if (actor.overlays.size() > 0)
                {
                    this.stepIndex = 70;
                    final int[] overlay = (int[]) actor.overlays.elementAt(0);
                    if (this.stage == 0)
                    {
                        ++this.progress;
                        this.stepIndex = 71;
                        final int dx = this.targetX - overlay[0];
                        final int dy = this.targetY - overlay[1];
                        final int dist = (int)MathUtils.sqrt(dx * dx + dy * dy);
                        // percent is dx as a share of targetX, which setup() keeps from being 0,
                        // and picks the sprite's frame as it nears. Example: targetX 200 and dx 80
                        // give 40 and frame 1; dx 40 gives 20 and frame 0; above 51 the frame is
                        // left as it was.
                        final int percent = Math.abs(dx * 100 / this.targetX);
                        if (percent <= 51)
                        {
                            overlay[3] = 1;
                        }
                        if (percent <= 25)
                        {
                            overlay[3] = 0;
                        }
                        this.stepIndex = 72;
                        // The sprite moves 16 pixels per call; within 16 it snaps to the target,
                        // the hit is flagged, and stage 1 begins at 192, which the stage 1 branch
                        // below raises to 384 in this same call.
                        if (16 <= dist)
                        {
                            this.stepIndex = 73;
                            final int moveX = dx * 100 / dist * 16 / 100;
                            final int moveY = dy * 100 / dist * 16 / 100;
                            overlay[0] += moveX;
                            overlay[1] += moveY;
                        }
                        else
                        {
                            this.stepIndex = 74;
                            overlay[0] = this.targetX;
                            overlay[1] = this.targetY;
                            this.speed = -90;
                            hit = true;
                            this.stage = 1;
                            this.progress = 192;
                        }
                    }
                    if (this.stage == 1)
                    {
                        this.stepIndex = 75;
                        this.progress += 192;
                        final int[] point = new int[2];
                        if (4096 < this.progress)
                        {
                            this.progress = 4096;
                        }
                        this.stepIndex = 76;
                        // The return curve goes from the target through targetX + 40 at originY -
                        // 120 to originX - 4, originY - 16; frame 4 is used past 3500, and at 4096
                        // the actor switches to animation 27 and the sprite is dropped.
                        Bezier.interpolate(this.targetX, this.targetY, this.targetX + 40, this.originY - 80 - 40, this.originX - 4, this.originY - 16, this.progress, point);
                        overlay[0] = point[0];
                        overlay[1] = point[1];
                        if (3500 < this.progress)
                        {
                            overlay[3] = 4;
                        }
                        this.stepIndex = 77;
                        if (4096 <= this.progress)
                        {
                            actor.setBaseAnim(27);
                            actor.animFrame = 0;
                            actor.overlays.removeAllElements();
                        }
                    }
                }
                this.stepIndex = 78;
                if (this.state == -1)
                {
                    // The same stagger as behavior 5: delay starts at slot * 5, and a delay of 0
                    // starts the hop in this call.
                    --this.delay;
                    if (this.delay <= 0)
                    {
                        this.state = 0;
                    }
                }
                this.stepIndex = 79;
                if (this.state == 0)
                {
                    // A higher hop than behavior 5: speed starts at -120 on timer 2 and adds 12
                    // per call, and the figure moves 4 left per call; y changes by -12, -10, -9,
                    // -8 and so on, and the hop stops at originY - 60 with animation 23.
                    ++this.timer;
                    if (this.timer == 2)
                    {
                        this.speed = -120;
                    }
                    this.stepIndex = 80;
                    if (3 <= this.timer)
                    {
                        this.stepIndex = 81;
                        actor.posX -= 4.0f;
                        actor.posY += (float)(this.speed / 10);
                        if (actor.posY < this.originY - 60)
                        {
                            actor.posY = this.originY - 60;
                            this.state = 1;
                            this.timer = 0;
                            actor.setBaseAnim(23);
                            actor.animFrame = 0;
                            return 0;
                        }
                        this.speed += 12;
                        if (this.speed > 0)
                        {
                            this.speed = -1;
                        }
                    }
                    if (this.timer <= 0)
                    {
                        actor.animFrame = 0;
                    }
                    else if (this.timer == 3)
                    {
                        actor.animFrame = 1;
                    }
                    else if (this.timer == 5)
                    {
                        actor.animFrame = 2;
                    }
                }
                else if (this.state == 1)
                {
                    this.stepIndex = 82;
                    if (actor.advanceAnim())
                    {
                        this.state = 2;
                        actor.setBaseAnim(21);
                        actor.animFrame = 0;
                        this.timer = 0;
                    }
                }
                else if (this.state == 2)
                {
                    this.stepIndex = 84;
                    ++this.timer;
                    // Each frame of animation 21 shows for 3 calls; at frame 1 the sprite is
                    // thrown, and past frame 3 the figure is held on frame 3 and starts falling in
                    // state 3.
                    actor.animFrame = this.timer / 3;
                    this.stepIndex = 85;
                    if (actor.overlays.size() != 0)
                    {
                        // While the sprite is out the figure drifts by driftX and driftY, which
                        // start at 3 and -3 on the throw: x steps go 3, 2, 1, 0, then alternate 1
                        // and 0, and y steps go -3, -2, -1, 0, then stay at 1.
                        actor.posX += this.driftX;
                        actor.posY += this.driftY;
                        --this.driftX;
                        if (this.driftX < 0)
                        {
                            this.driftX = 1;
                        }
                        ++this.driftY;
                        if (this.driftY > 0)
                        {
                            this.driftY = 1;
                        }
                    }
                    this.stepIndex = 86;
                    if (3 < actor.animFrame)
                    {
                        actor.animFrame = 3;
                        this.state = 3;
                        this.timer = 0;
                    }
                    this.stepIndex = 87;
                    if (actor.animFrame == 1)
                    {
                        // Frame 1 lasts three calls, so the empty-overlay check keeps it to one
                        // throw; sprite 20 starts at x - 10 and y - 3 from the figure, which is
                        // moved by +4 in x and -4 in y.
                        if (actor.overlays.size() == 0)
                        {
                            this.stepIndex = 88;
                            this.stage = 0;
                            this.progress = 0;
                            actor.addSprite(0, 20, 0, (int) actor.posX - 10, (int) actor.posY - 3, 0);
                            actor.posX += 4.0f;
                            actor.posY -= 4.0f;
                            this.driftX = 3;
                            this.driftY = -3;
                            hit = false;
                        }
                    }
                }
                else if (this.state == 3)
                {
                    this.stepIndex = 89;
                    ++this.timer;
                    // Frame 4 marks a landed figure, so this guard ends the fall. x grows by 2 up
                    // to originX and y by (timer * 8 + 40) / 10, that is 4, 5, 6, 7 and so on,
                    // until it passes originY and is clamped there.
                    if (actor.animFrame != 4)
                    {
                        this.stepIndex = 90;
                        actor.posX += 2.0f;
                        actor.posY += (float)((this.timer * 8 + 40) / 10);
                        if (this.originX < actor.posX)
                        {
                            actor.posX = this.originX;
                        }
                        this.stepIndex = 91;
                        if (this.originY < actor.posY)
                        {
                            actor.posY = this.originY;
                            actor.animFrame = 4;
                            this.timer = 0;
                            this.state = 4;
                        }
                    }
                }
                else if (this.state == 4)
                {
                    this.stepIndex = 92;
                    // The skill ends when the figure is on animation 12, 13 or 6, or when
                    // animation 27, set as the thrown sprite returns, finishes.
                    final int anim_index = actor.getAnimIndex();
                    if (anim_index != 12 && anim_index != 13 && anim_index != 6)
                    {
                        this.stepIndex = 93;
                        if (actor.getAnimIndex() == 27 && actor.advanceAnim())
                        {
                            return 2;
                        }
                    }
                    else
                    {
                        return 2;
                    }
                }
                else if (this.state == 5)
                {
                    this.stepIndex = 94;
                    ++this.timer;
                    actor.posY += this.timer + 8;
                    if (this.originY < actor.posY)
                    {
                        actor.posY = this.originY;
                        return 2;
                    }
                }
                // hit is only set on the call the sprite reaches the target, so 1 is reported once
                // per throw; a return earlier in this call takes precedence.
                if (hit)
                {
                    return 1;
                }
            }
            // Behavior 7: the actor plays animations 59 and 60, releases sprite 61 on the cue
            // frame, and the sprite flies along a curve to the target; when it lands the hit is
            // reported and animation 68 plays out.
            if (this.behavior == 7)
            {
                this.stepIndex = 95;
                final Human actor = (Human) sprites.elementAt(0);
                boolean flag = false;
                this.stepIndex = 96;
                if (actor.overlays.size() > 0)
                {
                    this.stepIndex = 97;
                    final int[] overlay = (int[]) actor.overlays.elementAt(0);
                    if (this.stage == 0)
                    {
                        // The same acceleration as behavior 3, 256 - slot * 64 plus 4 per call so
                        // far, but the curve starts at the sprite's own start point at indices 5
                        // and 6, and its middle point moves 20 per slot rather than 40.
                        this.progress += 256 - slot * 64;
                        this.stepIndex = 98;
                        this.progress += this.timer * 4;
                        ++this.timer;
                        final int[] point = new int[2];
                        if (4096 < this.progress)
                        {
                            this.progress = 4096;
                            // flag is set only when progress goes past 4096; the landing sets
                            // state 3 before the state branches below run, so animation 68 already
                            // advances in this call.
                            flag = true;
                        }
                        this.stepIndex = 99;
                        Bezier.interpolate(overlay[5], overlay[6], this.targetX + 25, this.targetY - 40 - slot * 20, this.targetX + 2, this.targetY - 4, this.progress, point);
                        overlay[0] = point[0];
                        overlay[1] = point[1];
                        this.stepIndex = 100;
                        if (4096 <= this.progress)
                        {
                            this.state = 3;
                            actor.setBaseAnim(68);
                            actor.animFrame = 0;
                            actor.overlays.removeAllElements();
                        }
                    }
                }
                this.stepIndex = 101;
                if (this.state == 0)
                {
                    this.stepIndex = 102;
                    if (actor.advanceAnim())
                    {
                        actor.setBaseAnim(60);
                        actor.animFrame = 0;
                        this.state = 1;
                    }
                }
                else if (this.state == 1)
                {
                    this.stepIndex = 103;
                    ++actor.animFrame;
                    final Sprite animSet = Skill.game.figureSprites.sprites[actor.getAnimIndex()];
                    if (actor.animFrame < animSet.getFrameCount())
                    {
                        this.stepIndex = 104;
                        final int[] frameData = animSet.getPart(actor.animFrame, 0);
                        if (frameData[1] == -99)
                        {
                            this.stepIndex = 105;
                            Skill.game.playSound(22);
                            this.stage = 0;
                            final int[] effectFrame = Skill.game.figureSprites.sprites[61].getPart(0, 0);
                            // Sprite 61 is placed so its values at indices 6 and 7 line up with
                            // part 3 of the actor's cue frame; the overlay branch above starts its
                            // flight on the next call.
                            final int[] anchor = animSet.getPart(actor.animFrame, 3);
                            this.stepIndex = 106;
                            final int spawnX = (int) actor.posX + anchor[6] - effectFrame[6];
                            final int baseY = (int) actor.posY;
                            actor.addSprite(0, 61, 0, spawnX, anchor[7] + baseY - effectFrame[7], 0);
                        }
                    }
                    else
                    {
                        // When animation 60 ends, the actor waits on animation 62 in state 2,
                        // which has no step of its own; the flight in the overlay branch above
                        // moves it to state 3.
                        this.stepIndex = 107;
                        actor.setBaseAnim(62);
                        actor.animFrame = 0;
                        this.state = 2;
                    }
                }
                else if (this.state == 2)
                {
                }
                else if (this.state == 3)
                {
                    this.stepIndex = 108;
                    if (actor.advanceAnim())
                    {
                        return 2;
                    }
                }
                if (flag)
                {
                    return 1;
                }
            }
            // Behavior 8: three sprites gather on the actor while the screen dims, then on a cue
            // the light returns, sprite 50 crosses the target and leaves the view, and sprite 47
            // falls from y 0 to the origin line before the actor's last animation ends the skill.
            if (this.behavior == 8)
            {
                this.stepIndex = 109;
                final Human actor = (Human) sprites.elementAt(0);
                this.stepIndex = 110;
                if (this.state != 0 && this.state != -1)
                {
                    this.stepIndex = 113;
                    if (actor.overlays.size() > 0)
                    {
                        final int[] overlay = (int[]) actor.overlays.elementAt(0);
                        this.stepIndex = 114;
                        if (this.stage == 0)
                        {
                            this.stepIndex = 115;
                            // Stage 0 loops the sprite's animation and moves it 8 pixels left per
                            // call; the hit is reported on the first call its x is below targetX.
                            overlay[3] = (overlay[3] + 1) % Skill.game.figureSprites.sprites[overlay[2]].getFrameCount();
                            overlay[0] -= 8;
                            if (overlay[0] < this.targetX)
                            {
                                this.stage = 1;
                                return 1;
                            }
                        }
                        else if (this.stage == 1)
                        {
                            this.stepIndex = 116;
                            overlay[3] = (overlay[3] + 1) % Skill.game.figureSprites.sprites[overlay[2]].getFrameCount();
                            overlay[0] -= 8;
                            // Once it is 80 pixels left of screenOffset.x / 4096, it is replaced
                            // by sprite 47 at the actor's x and y 0, and timer starts at 8192 as a
                            // fall speed scaled by 4096.
                            if (overlay[0] < Skill.game.screenOffset.x / 4096 - 80)
                            {
                                actor.overlays.removeElementAt(0);
                                this.stepIndex = 117;
                                actor.addSprite(0, 47, 0, (int) actor.posX, 0, 0);
                                this.timer = 8192;
                                this.stage = 2;
                            }
                        }
                        else if (this.stage == 2)
                        {
                            this.stepIndex = 118;
                            // The fall speed grows 25 percent per call and the sprite moves timer
                            // / 4096 pixels: 8192 becomes 10240 for 2, then 12800 for 3, 16000 for
                            // 3, 20000 for 4, 25000 for 6. At originY - 13 it is removed and
                            // animation 48 finishes the skill in state 3.
                            this.timer = this.timer * 125 / 100;
                            overlay[1] += this.timer / 4096;
                            this.stepIndex = 119;
                            if (this.originY - 13 <= overlay[1])
                            {
                                actor.overlays.removeElementAt(0);
                                actor.setBaseAnim(48);
                                this.state = 3;
                            }
                        }
                    }
                }
                else
                {
                    // In states 0 and -1 each gathered sprite waits while its index-7 value counts
                    // down, then closes a quarter of the gap to actor x + 8, y - 8 each call; with
                    // integer division a gap of 40 closes by 10, 7, 5, 4, 3 and so on, and stops
                    // once under 4.
                    for (int k = actor.overlays.size() - 1; k >= 0; --k)
                    {
                        this.stepIndex = 111;
                        final int[] overlay = (int[]) actor.overlays.elementAt(k);
                        --overlay[7];
                        if (overlay[7] < 0)
                        {
                            final int dx = (int)(actor.posX + 8.0f) - overlay[0];
                            final int dy = (int)(actor.posY - 8.0f) - overlay[1];
                            this.stepIndex = 112;
                            overlay[0] += dx / 4;
                            overlay[1] += dy / 4;
                        }
                    }
                }
                if (this.state == -2)
                {
                    this.stepIndex = 120;
                    // The table is built anew on each call, so the 110 percent scaling applies
                    // once: the offsets become (27, -55), (55, 0) and (-27, 0), with last
                    // arguments 0, 8 and 16.
                    final int[][] spread = {{25, -50, 0}, {50, 0, 8}, {-25, 0, 16}};
                    this.stepIndex = 121;
                    for (int k = 0; k < spread.length; ++k)
                    {
                        final int[] burst = spread[k];
                        burst[0] = burst[0] * 110 / 100;
                        burst[1] = burst[1] * 110 / 100;
                        this.stepIndex = 122;
                        actor.addSprite(2, 0, 0, (int) actor.posX + burst[0], (int) actor.posY + burst[1], burst[2]);
                    }
                    // state 0 runs in this same call, so the dimming starts on the call the
                    // sprites appear.
                    this.state = 0;
                }
                if (this.state == 0)
                {
                    this.stepIndex = 123;
                    // The brightness drops by 15 once, floored at 96, while dimDone is false.
                    if (!Skill.dimDone)
                    {
                        Skill.dimDone = true;
                        Skill.game.brightness -= 15;
                        if (Skill.game.brightness < 96)
                        {
                            Skill.game.brightness = 96;
                        }
                    }
                    this.stepIndex = 124;
                    if (actor.advanceAnim())
                    {
                        this.state = -1;
                        actor.setBaseAnim(51);
                    }
                }
                else if (this.state == -1)
                {
                    this.stepIndex = 125;
                    if (actor.advanceAnim())
                    {
                        actor.overlays.removeAllElements();
                        this.state = 1;
                        actor.setBaseAnim(46);
                    }
                }
                else if (this.state == 1)
                {
                    this.stepIndex = 126;
                    final Sprite animSet = Skill.game.figureSprites.sprites[actor.getAnimIndex()];
                    ++actor.animFrame;
                    if (animSet.getFrameCount() <= actor.animFrame)
                    {
                        actor.animFrame = animSet.getFrameCount() - 1;
                    }
                    this.stepIndex = 127;
                    // On the cue frame sound 15 plays, brightness goes back to 255 and sprite 50
                    // appears at part 1 of the frame; animation 46 is held on its last frame here
                    // and in state 2 while the overlay branch above runs.
                    if (animSet.getPart(actor.animFrame, 0)[1] == -99)
                    {
                        Skill.game.playSound(15);
                        Skill.game.brightness = 255;
                        this.stepIndex = 128;
                        final int[] anchor = animSet.getPart(actor.animFrame, 1);
                        final int spawnX = (int) actor.posX + anchor[6];
                        final int baseY = (int) actor.posY;
                        actor.addSprite(0, 50, 0, spawnX, anchor[7] + baseY, 0);
                        this.state = 2;
                    }
                }
                else if (this.state == 2)
                {
                    // State 2 only holds the last frame; stage 2 of the overlay branch above moves
                    // on to state 3.
                    this.stepIndex = 129;
                    final Sprite animSet = Skill.game.figureSprites.sprites[actor.getAnimIndex()];
                    ++actor.animFrame;
                    if (animSet.getFrameCount() <= actor.animFrame)
                    {
                        actor.animFrame = animSet.getFrameCount() - 1;
                    }
                }
                else if (this.state == 3)
                {
                    this.stepIndex = 130;
                    if (actor.advanceAnim())
                    {
                        return 2;
                    }
                }
            }
            // Behavior 9: the actor moves to y -30, the screen dims, it swoops along a curve to
            // near the target, strikes while its animation plays, swoops back, and after the light
            // returns drops to originY.
            if (this.behavior == 9)
            {
                this.stepIndex = 131;
                final Human actor = (Human) sprites.elementAt(0);
                // State -1 moves on only in a call where this single dim reaches the 96 floor;
                // otherwise the actor stays in state -1.
                if (this.state == -1)
                {
                    if (!Skill.dimDone)
                    {
                        Skill.dimDone = true;
                        Skill.game.brightness -= 15;
                        if (Skill.game.brightness < 96)
                        {
                            Skill.game.brightness = 96;
                            this.state = 1;
                        }
                    }
                }
                this.stepIndex = 132;
                // Every overlay of the actor gains 16 in y each call, in every state.
                for (int k = actor.overlays.size() - 1; k >= 0; --k)
                {
                    ((int[]) actor.overlays.elementAt(k))[1] += 16;
                }
                this.stepIndex = 133;
                if (this.state == 0)
                {
                    this.stepIndex = 134;
                    // From timer 3 the actor's y changes by -15 per call, since speed stays at
                    // -150, until it is below -30 and is clamped there.
                    ++this.timer;
                    if (this.timer == 2)
                    {
                        this.speed = -150;
                    }
                    this.stepIndex = 135;
                    if (3 <= this.timer)
                    {
                        actor.posY += (float)(this.speed / 10);
                        if (actor.posY < -30.0f)
                        {
                            actor.posY = -30.0f;
                            this.state = -1;
                            this.timer = 0;
                            actor.setBaseAnim(69);
                            actor.animFrame = 0;
                            return 0;
                        }
                    }
                    this.stepIndex = 136;
                    if (this.timer <= 0)
                    {
                        actor.animFrame = 0;
                    }
                    else if (this.timer == 3)
                    {
                        actor.animFrame = 1;
                    }
                    else if (this.timer == 5)
                    {
                        actor.animFrame = 2;
                    }
                }
                else if (this.state == 1)
                {
                    this.stepIndex = 137;
                    // The swoop takes 22 calls at 192 each, since 21 reach only 4032; passing 4096
                    // clamps the parameter, so the last position is taken at 4096, and sets state
                    // 2. The curve starts at originX and y -30, bends through targetX + 20 at y
                    // 80, and ends at targetX - 20, targetY - 48.
                    this.timer += 192;
                    final int fromX = this.targetX - 20;
                    final int fromY = this.targetY - 48;
                    final int[] point = new int[2];
                    if (4096 < this.timer)
                    {
                        this.timer = 4096;
                        this.state = 2;
                    }
                    this.stepIndex = 138;
                    Bezier.interpolate(this.originX, -30L, fromX + 40, 80L, fromX, fromY, this.timer, point);
                    actor.posX = point[0];
                    actor.posY = point[1];
                }
                else if (this.state == 2)
                {
                    this.stepIndex = 139;
                    // Sound 15 plays on every fifth frame of the strike animation, from frame 0;
                    // its end reports the hit and starts the way back.
                    if (actor.animFrame % 5 == 0)
                    {
                        Skill.game.playSound(15);
                    }
                    this.stepIndex = 140;
                    if (actor.advanceAnim())
                    {
                        this.timer = 0;
                        this.state = 3;
                        return 1;
                    }
                }
                else if (this.state == 3)
                {
                    this.stepIndex = 141;
                    // The same curve in reverse, ending at originX and y -30; at 4096 the actor
                    // takes animation 16 at originX and waits for the light in state 4.
                    this.timer += 192;
                    final int fromX = this.targetX - 20;
                    final int fromY = this.targetY - 48;
                    final int[] point = new int[2];
                    if (4096 < this.timer)
                    {
                        this.timer = 4096;
                    }
                    this.stepIndex = 142;
                    Bezier.interpolate(fromX, fromY, fromX + 40, 80L, this.originX, -30L, this.timer, point);
                    actor.posX = point[0];
                    actor.posY = point[1];
                    this.stepIndex = 143;
                    if (4096 <= this.timer)
                    {
                        this.state = 4;
                        actor.setBaseAnim(16);
                        actor.animFrame = 0;
                        actor.posX = this.originX;
                        this.timer = 0;
                    }
                }
                else if (this.state == 4)
                {
                    this.stepIndex = 144;
                    // The brightness rises by 15 once, capped at 255, while dimDone is false; the
                    // drop, gaining a pixel per call from 9, only runs while the brightness is
                    // exactly 255.
                    if (!Skill.dimDone)
                    {
                        Skill.dimDone = true;
                        Skill.game.brightness += 15;
                        if (255 < Skill.game.brightness)
                        {
                            Skill.game.brightness = 255;
                        }
                    }
                    this.stepIndex = 145;
                    if (Skill.game.brightness == 255)
                    {
                        ++this.timer;
                        actor.posY += this.timer + 8;
                        if (this.originY < actor.posY)
                        {
                            actor.posY = this.originY;
                            return 2;
                        }
                    }
                }
            }
            // Behavior 10: the figures play animation 25 to its end, three sprites 26 are placed
            // with lower y further right, and after a per-slot wait they move diagonally onto the
            // target line, each landing shaking the screen and reporting a hit.
            if (this.behavior == 10)
            {
                this.stepIndex = 146;
                if (this.state == 0)
                {
                    this.stepIndex = 147;
                    boolean flag2 = false;
                    // All figures advance each call and any that finishes switches to animation 6;
                    // the first call where at least one finished spawns the sprites on the lead
                    // figure.
                    for (int k = 0; k < sprites.size(); ++k)
                    {
                        final Human actor = (Human) sprites.elementAt(k);
                        if (actor.advanceAnim())
                        {
                            actor.setBaseAnim(6);
                            flag2 = true;
                        }
                    }
                    this.stepIndex = 148;
                    if (flag2)
                    {
                        final Human actor = (Human) sprites.elementAt(0);
                        // The start points are x + 140 at y -50, x + 210 at y -180 and x + 390 at
                        // y -330, so at 20 pixels per call the landings come several calls apart.
                        actor.addSprite(0, 26, 0, (int) actor.posX + 140, -50, 0);
                        actor.addSprite(0, 26, 0, (int) actor.posX + 80 + 130, -180, 0);
                        actor.addSprite(0, 26, 0, (int) actor.posX + 110 + 280, -330, 0);
                        this.state = -1;
                        // timer = slot * 5 staggers the slots; a timer of 0 from slot 0 moves on
                        // in this same call.
                        this.timer = slot * 5;
                    }
                }
                if (this.state == -1)
                {
                    --this.timer;
                    if (this.timer <= 0)
                    {
                        this.state = 1;
                    }
                }
                if (this.state == 1)
                {
                    this.stepIndex = 149;
                    final Human actor = (Human) sprites.elementAt(0);
                    if (actor.overlays.size() > 0)
                    {
                        this.stepIndex = 150;
                        for (int k = actor.overlays.size() - 1; k >= 0; --k)
                        {
                            this.stepIndex = 151;
                            final int[] overlay = (int[]) actor.overlays.elementAt(k);
                            if (overlay[2] == 26)
                            {
                                // Each sprite 26 moves x -20 and y +20 per call, leaves a sprite
                                // 42 on every call once y passes targetY - 10, and on passing
                                // targetY plays sound 22, shakes by 8, is removed and reports the
                                // hit. Example: from y -50 with targetY 100, the eighth call
                                // reaches 110 and lands.
                                overlay[0] -= 20;
                                overlay[1] += 20;
                                this.stepIndex = 152;
                                if (this.targetY - 10 < overlay[1])
                                {
                                    actor.addSprite(0, 42, 0, overlay[0], overlay[1], 0);
                                }
                                this.stepIndex = 153;
                                if (this.targetY < overlay[1])
                                {
                                    Skill.game.playSound(22);
                                    Skill.game.startShake(8);
                                    actor.overlays.removeElementAt(k);
                                    // Returning inside the loop allows at most one landing per
                                    // call; another sprite past the line lands on the next call.
                                    return 1;
                                }
                            }
                            this.stepIndex = 154;
                            if (overlay[2] == 42)
                            {
                                this.stepIndex = 155;
                                // Sprite 42 plays once: its frame wraps to 0 after the last one
                                // and it is removed then.
                                overlay[3] = (overlay[3] + 1) % Skill.game.figureSprites.sprites[overlay[2]].getFrameCount();
                                if (overlay[3] == 0)
                                {
                                    actor.overlays.removeElementAt(k);
                                }
                            }
                        }
                    }
                    else
                    {
                        // With no overlays left the skill is done, and the state 2 check below
                        // returns 2 in this same call.
                        this.state = 2;
                    }
                }
                if (this.state == 2)
                {
                    return 2;
                }
            }
            return 0;
        }
        catch (Exception ex)
        {
            // failed is set before the exception propagates, so phase and stepIndex still show
            // where it happened.
            this.failed = true;
            throw ex;
        }
    }

    /**
     * The charge is a percentage, given by cost, of the timer's duration, with a floor of
     * 1000. Example: duration 30000 and cost 5 give 1500.
     */
    public final long getCharge()
    {
        // Multiplying before dividing keeps small costs from rounding to 0: duration 30000 and
        // cost 1 give 300, which the floor then raises to 1000.
        long t = Skill.game.timer.getDuration() * this.cost / 100L;
        if (t <= 1000L)
        {
            t = 1000L;
        }
        return t;
    }

    /**
     * Reads one byte into mode; write() writes the same single byte, so the two must stay in step.
     */
    public final void read(final InputStream s)
    {
        this.mode = DataStreams.readByte(s);
    }

    public final void write(final OutputStream s)
    {
        DataStreams.writeByte(s, this.mode);
    }

    /**
     * Never ready while mode is 1. Behavior 4 waits on elapsed time, and every other behavior
     * waits until count reaches cost.
     */
    public final boolean isReady(final int count, final long elapsed)
    {
        return this.mode != 1 && ((this.behavior == 4) ? (elapsed >= this.getCharge()) : (count >= this.cost));
    }

    public final boolean start(final Vector vector, final int slot)
    {
        // start() marks phase 0 and clears the shared bonusApplied, so the next behavior-4 skill
        // to reach state 4 hands out its bonus again.
        this.phase = 0;
        this.stepIndex = 0;
        Skill.bonusApplied = false;
        try
        {
            if (this.behavior == 0)
            {
                this.stepIndex = 0;
                // With onlyFirst only the first figure is posed, with animation 73; otherwise
                // every figure gets 80, or 81 when forwardOnly is set.
                if (this.onlyFirst)
                {
                    final Human actor = (Human) vector.elementAt(0);
                    actor.setBaseAnim(73);
                    actor.animFrame = 0;
                }
                else
                {
                    this.stepIndex = 1;
                    for (int k = 0; k < vector.size(); ++k)
                    {
                        final Human actor = (Human) vector.elementAt(k);
                        int animIndex = 80;
                        if (this.forwardOnly)
                        {
                            animIndex = 81;
                        }
                        actor.setBaseAnim(animIndex);
                        actor.animFrame = 0;
                    }
                }
            }
            if (this.behavior == 1)
            {
                this.stepIndex = 2;
                for (int k = 0; k < vector.size(); ++k)
                {
                    final Human actor = (Human) vector.elementAt(k);
                    actor.setBaseAnim(11);
                    actor.animFrame = 0;
                    this.stepIndex = 3;
                    // GameConfig.counter picks which figures get effect sprite 2: every third when
                    // it is 1, otherwise every fifth, each call passing effect sprite 2's frame
                    // count.
                    if (GameConfig.counter == 1)
                    {
                        this.stepIndex = 4;
                        if (k % 3 == 0)
                        {
                            actor.addSprite(1, 2, Skill.game.effectSprites.sprites[2].getFrameCount(), (int) actor.posX, (int) actor.posY, 0);
                        }
                    }
                    else
                    {
                        this.stepIndex = 5;
                        if (k % 5 == 0)
                        {
                            actor.addSprite(1, 2, Skill.game.effectSprites.sprites[2].getFrameCount(), (int) actor.posX, (int) actor.posY, 0);
                        }
                    }
                }
                Skill.game.playSound(16);
            }
            if (this.behavior == 2)
            {
                this.stepIndex = 6;
                for (int k = 0; k < vector.size(); ++k)
                {
                    final Human actor = (Human) vector.elementAt(k);
                    actor.setBaseAnim(10);
                    actor.animFrame = 0;
                }
                this.stepIndex = 7;
                // timer becomes the index of the last figure, at most 6, and that figure starts
                // animation 14 so update() walks back from it. Example: 4 figures give index 3, 10
                // figures give 6.
                if (6 < vector.size())
                {
                    this.timer = 6;
                }
                else
                {
                    this.timer = vector.size() - 1;
                }
                ((Human)vector.elementAt(this.timer)).setBaseAnim(14);
                Skill.game.playSound(17);
            }
            if (this.behavior == 3)
            {
                this.stepIndex = 8;
                // Fewer than two figures leaves nothing to throw, so start() returns false and
                // setup() passes that on.
                if (vector.size() < 2)
                {
                    return false;
                }
                Skill.game.playSound(29);
                final Human actor = (Human) vector.elementAt(0);
                actor.setBaseAnim(43);
                actor.animFrame = 0;
                this.stepIndex = 9;
                ((Human)vector.elementAt(1)).mode = 1;
                for (int k = 2; k < vector.size(); ++k)
                {
                    ((Human) vector.elementAt(k)).posX += 4.0f;
                }
            }
            if (this.behavior == 4)
            {
                this.stepIndex = 10;
                final Human actor = (Human) vector.elementAt(0);
                actor.setBaseAnim(54);
                actor.animFrame = 0;
            }
            if (this.behavior == 5)
            {
                this.stepIndex = 11;
                // state -1 with delay slot * 5 makes update() wait that many calls before the hop;
                // behavior 6 below does the same.
                this.state = -1;
                this.delay = slot * 5;
                final Human actor = (Human) vector.elementAt(0);
                actor.setBaseAnim(17);
                actor.animFrame = 0;
                Skill.game.playSound(18);
            }
            if (this.behavior == 6)
            {
                this.stepIndex = 12;
                this.state = -1;
                this.delay = slot * 5;
                final Human actor = (Human) vector.elementAt(0);
                actor.setBaseAnim(17);
                actor.animFrame = 0;
                Skill.game.playSound(19);
            }
            if (this.behavior == 7)
            {
                this.stepIndex = 13;
                final Human actor = (Human) vector.elementAt(0);
                actor.setBaseAnim(59);
                actor.animFrame = 0;
            }
            if (this.behavior == 8)
            {
                this.stepIndex = 15;
                final Human actor = (Human) vector.elementAt(0);
                actor.setBaseAnim(45);
                actor.animFrame = 0;
                // The other figures shift 4 pixels right, and state -2 makes update() spawn the
                // three gathering sprites on its first call.
                for (int k = 1; k < vector.size(); ++k)
                {
                    ((Human) vector.elementAt(k)).posX += 4.0f;
                }
                Skill.game.playSound(30);
                this.state = -2;
            }
            if (this.behavior == 9)
            {
                this.stepIndex = 16;
                final Human actor = (Human) vector.elementAt(0);
                actor.setBaseAnim(17);
                actor.animFrame = 0;
                Skill.game.playSound(21);
            }
            if (this.behavior == 10)
            {
                this.stepIndex = 17;
                for (int k = 0; k < vector.size(); ++k)
                {
                    final Human actor = (Human) vector.elementAt(k);
                    actor.setBaseAnim(25);
                    actor.animFrame = 0;
                }
                Skill.game.playSound(20);
            }
            return true;
        }
        catch (Exception ex)
        {
            this.failed = true;
            throw ex;
        }
    }

    // Zero coordinates are bumped to 1 before the skill starts.
    public final boolean setup(final Vector vector, final int fromX, final int fromY, final int toX, final int toY, final int slot, final boolean onlyFirst)
    {
        Skill.bonusApplied = false;
        this.originX = fromX;
        this.originY = fromY;
        this.targetX = toX;
        this.targetY = toY;
        // Behavior 6 divides by targetX, so this bump keeps that division from being by zero.
        if (this.originX == 0)
        {
            this.originX = 1;
        }
        if (this.originY == 0)
        {
            this.originY = 1;
        }
        if (this.targetX == 0)
        {
            this.targetX = 1;
        }
        if (this.targetY == 0)
        {
            this.targetY = 1;
        }
        // state, timer and progress restart on each run; start() may then replace state for
        // behaviors 5, 6 and 8.
        this.state = 0;
        this.timer = 0;
        this.progress = 0;
        // onlyFirst comes from the caller rather than the definition line, so each run can choose
        // it.
        this.onlyFirst = onlyFirst;
        return this.start(vector, slot);
    }

    @Override
    public final String toString()
    {
        // Reports sheetId, phase and stepIndex; after failed is set, these show whether start() or
        // update() threw and the last checkpoint it passed.
        return "Skill:" + this.sheetId + "," + this.phase + "," + this.stepIndex;
    }
}
