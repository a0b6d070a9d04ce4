/*
 * Holds one battle unit, hero or enemy, with its stats, timed effects, tile position and animation
 * state, and drives it through a turn using the shared BattleScreen tile layers. For an enemy,
 * chooseTarget scores every player unit and records the chosen one's position, and pursueTarget
 * and attackTarget then read that record. moveTo starts a fixed-point glide that advance steps on
 * each call until arrival rewrites the tile layers. applyEffects runs the effect slots once per
 * turn and calls recalcStats to rebuild derived stats, and showLevelUp turns experience into a
 * level, skills and a message panel. tickEffects times the attack, defend and cast animations, and
 * render draws them in four views by cutting cells out of sprite sheets with clipping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Heroes and enemies share this class, and the hostile flag picks which tile layer, image array
 * and damage rule apply.
 */
public final class Unit {
  /**
   * Current tile. advance only updates it on arrival, so during a glide it still holds the start
   * tile while targetTileX and targetTileY hold the end.
   */
  public int tileX;
  public int tileY;
  /**
   * Tile left by the last moveTo. On arrival advance writes the empty marker there: 5 on layer 0
   * for heroes, 15 on layer 1 for enemies.
   */
  public int prevTileX;
  public int prevTileY;
  /**
   * Pixel position times 1024 during a glide, set by moveTo as tile * 20 * 1024. render shifts it
   * right by 10 to get pixels, so tile 3 gives 61440, which is pixel 60.
   */
  public int moveX;
  public int moveY;
  public int targetTileX;
  public int targetTileY;
  /**
   * Sign of travel on each axis. advance uses it to choose min or max clamping against the
   * destination.
   */
  public int stepDirX;
  public int stepDirY;
  public int destX;
  public int destY;
  /**
   * Fixed-point units added per advance call for each unit of speed. At speed 1 one tile (20480
   * units) takes about 854 calls.
   */
  public int moveSpeed = 24;
  public int unitType;
  public int aiMode;
  public int spriteIndex;
  /**
   * 0 allows moving. 1 never moves in pursueTarget and is kept by attackTarget. 2 to 5 move only
   * when the target is within retreatRanges[phase].
   */
  public int phase;
  public int unitIndex;
  public int facing;
  public int animFrame;
  /**
   * Added to the xp of each living player unit when applyEffects finds this enemy killed.
   */
  public int expReward = 0;
  /**
   * Points at one of the stat arrays, whose index 3 is the reach attackTarget tests. It starts
   * null, so it must be set before attackTarget runs unless the unit is type 11 or uses aiMode 1.
   */
  public int[] currentStats;
  public int selectedAction;
  public int[][] effects;
  public boolean dirty = false;
  public boolean flashed;
  public boolean moving;
  public boolean attacking;
  public boolean defending;
  public boolean casting;
  public boolean hostile;
  public boolean dead;
  public boolean levelledUp;
  public boolean turnDone;
  public boolean blocked;
  public boolean acted;
  public boolean hasTarget;
  public boolean taunting = false;
  public boolean visible = true;
  public int tauntTimer = 0;
  public int experience;
  public int level;
  public int xp;
  public int animTick;
  public int effectTime;
  public int hp;
  public int energy;
  public int maxHp;
  public int maxEnergy;
  public int attack;
  public int intelligence;
  public int vitality;
  public int endurance;
  public int regen;
  public int baseAttack;
  public int baseIntelligence;
  public int baseVitality;
  public int baseEndurance;
  public int baseRegen;
  public int bonusAttack;
  public int bonusIntelligence;
  public int baseHp;
  public int baseEnergy;
  public int baseMinDamage;
  public int baseMaxDamage;
  public int minDamage;
  public int maxDamage;
  public int spellBonus;
  public int savedPoints;
  public int prevHp;
  public int prevEnergy;
  public int damageReduction;
  public int hasteEffect;
  public int shieldEffect;
  public boolean auraActive = false;
  public int effectOffset = 0;
  public int damageTaken;
  public int[] attackStats;
  public int[] defendStats;
  public int[] rangedStats;
  public int[][] skills;
  public int spriteLift = 0;
  public int shadowOffset = 0;
  public boolean confused = false;
  public boolean pendingRemove = false;
  public boolean effectToggle = false;
  /**
   * Slots 0 and 1 are fixed, and showLevelUp writes skill names into slots 2 to 6, one for each
   * skill offset.
   */
  public String[] actionNames = {"Attack", "Defend", " ", " ", " ", " ", " "};
  /**
   * Sixteen-line panel filled by showLevelUp and stored by reference in BattleScreen.levelUpLines
   * when a level is gained.
   */
  public String[] messages;
  /**
   * Indexed by phase: the tile distance within which a unit in phase 2 to 5 still moves toward its
   * target.
   */
  public int[] retreatRanges = {0, 0, 4, 5, 7, 9};
  public int targetIndex;
  public int bestScore = 0;
  /**
   * One row per player unit with five columns: x, y, proximity score, percent of hp lost, and
   * their sum. chooseTarget fills it.
   */
  public int[][] targetScores;
  /**
   * pursueTarget resets it to 35 and keeps the smallest candidate distance below that.
   * attackTarget overwrites it with the distance to the target.
   */
  public int bestDistance = 35;

  /**
   * BattleScreen.instance must already exist, because targetScores is sized from its playerUnits
   * array.
   */
  public Unit(boolean isHostile) {
    if (isHostile) {
      hostile = true;
    }
    messages = new String[16];
    // Enemies get 4 effect slots and heroes get 6. Each slot holds the effect id, its value
    // and the turns remaining.
    int effectRows = hostile ? 4 : 6;
    effects = new int[effectRows][4];
    for (int e = 0; e < effects.length; e++) {
      for (int j = 0; j < effects[0].length; j++) {
        effects[e][j] = 0;
      }
    }
    targetScores = new int[(BattleScreen.instance.playerUnits).length][5];
    attackStats = new int[7];
    defendStats = new int[7];
    rangedStats = new int[7];
    skills = new int[8][8];
    currentStats = null;
    selectedAction = 4;
    damageReduction = 0;
    hasteEffect = 0;
    shieldEffect = 0;
    hp = 0;
    energy = 0;
    maxHp = 0;
    maxEnergy = 0;
    prevHp = 0;
    prevEnergy = 0;
    attack = 0;
    intelligence = 0;
    bonusAttack = 0;
    bonusIntelligence = 0;
    spellBonus = 0;
    vitality = 0;
    endurance = 0;
    regen = 0;
    baseAttack = 0;
    moving = false;
    facing = 0;
    levelledUp = false;
    minDamage = 0;
    maxDamage = 0;
    // attackStats index 3 is the reach attackTarget checks, so a fresh attack reaches only
    // adjacent tiles. Indexes 4 and 5 copy minDamage and maxDamage, which are both 0 at this
    // point, and recalcStats does not refresh them.
    attackStats[0] = 99;
    attackStats[1] = 0;
    attackStats[2] = 0;
    attackStats[3] = 1;
    attackStats[4] = minDamage;
    attackStats[5] = maxDamage;
    defendStats[0] = 20;
    defendStats[1] = 0;
    defendStats[2] = 0;
    defendStats[3] = 0;
    defendStats[4] = 50;
    defendStats[5] = 0;
  }
  /**
   * Raises level from experience, rebuilds the skill slots and action names for the new level, and
   * fills the message panel. With force false the level and skills still change, but savedPoints
   * is put back and no panel is published.
   */
  public final void showLevelUp(boolean force) {
    levelledUp = false;
    int prevLevel = level;
    int savedCount = this.savedPoints;
    int lvl;
    // Levels are searched from the top down, so a single large experience gain can jump several
    // levels at once. Each level gained gives 5 points. The last entry is only ever the next
    // level's threshold, never a level reached.
    for (lvl = GameData.expThresholds.length - 2; lvl > level; lvl--) {
      if (experience >= GameData.expThresholds[lvl]) {
        level = lvl;
        // For example, going from level 2 to level 4 adds 10 points.
        this.savedPoints += (level - prevLevel) * 5;
        break;
      }
    }
    messages[0] = "       " + GameData.heroLabels[unitType] + " ";
    messages[1] = "       reached";
    messages[2] = "       level " + level;
    messages[3] = " ";
    messages[4] = "5 points received.";
    messages[5] = " ";
    messages[6] = " ";
    messages[7] = " ";
    messages[8] = " ";
    messages[9] = " ";
    messages[10] = " ";
    messages[11] = " ";
    messages[12] = " ";
    messages[13] = " ";
    messages[14] = " ";
    messages[15] = " ";
    // Slot index into skills and, shifted by 2, into actionNames. It advances once for each skill
    // id the hero uses.
    int offset = 0;
    for (int skillId = 0; skillId < 17; skillId++) {
      // each hero type only learns from its own block of four skill tables
      if (unitType == 0 && skillId >= 4) {
        offset = 0;
      } else if (unitType == 1 && (skillId < 4 || skillId >= 8)) {
        offset = 0;
      } else if (unitType == 2 && (skillId < 8 || skillId >= 12)) {
        offset = 0;
      } else if (unitType == 3 && (skillId < 12 || skillId >= 16)) {
        offset = 0;
      } else {
        // Hero types 0 to 3 reach this branch for ids 0-3, 4-7, 8-11 and 12-15, and any other
        // unitType reaches it for every id. Column 1 of a row is the level it needs. Rows are
        // scanned in order, and the last one at or below the current level fills the slot, so the
        // rank is row index + 1. With row levels 1, 5 and 9 at level 6, row 1 wins and the name
        // ends in 2.
        for (int j = 0; j < 16; j++) {
          // Tables with fewer than 16 rows are not read past their end.
          if (GameData.skillTables[skillId].rows.length <= j) {
            continue;
          }
          // A row needing exactly the current level is a skill just learned or improved, so it
          // also gets a panel line, for example "Name 1->2", or just rank 1 for the first row.
          if (GameData.skillTables[skillId].rows[j][1] == level) {
            skills[offset] = GameData.skillTables[skillId].rows[j];
            messages[5] = "New Skills:";
            actionNames[offset + 2] = GameData.skillNames[skillId] + " " + (j + 1);
            if (j != 0) {
              messages[offset + 6] =
                  ("- " + GameData.skillNames[skillId] + " " + j + "->" + (j + 1));
              actionNames[offset + 2] = GameData.skillNames[skillId] + " " + (j + 1);
            } else {
              messages[offset + 6] = ("- " + GameData.skillNames[skillId] + " " + 1);
              actionNames[offset + 2] = GameData.skillNames[skillId] + " " + (j + 1);
            }
          } else {
            // Rows above the current level are ignored, and lower ones fill the slot without a
            // panel line.
            if (GameData.skillTables[skillId].rows[j][1] >= level) {
              continue;
            }
            actionNames[offset + 2] = GameData.skillNames[skillId] + " " + (j + 1);
            skills[offset] = GameData.skillTables[skillId].rows[j];
          }
        }
        // Wraps at 5 so that offset + 2 stays inside actionNames and offset + 6 inside messages.
        // Hero types 0 to 3 stop at offset 4 after their four ids, which keeps skill lines at 6 to
        // 9.
        offset++;
        if (offset >= 5) {
          offset = 0;
        }
      }
    }
    if (!force) {
      this.levelledUp = false;
      this.savedPoints = savedCount;
      return;
    }
    messages[10] = "Experience: " + experience + "xp";
    // The search above never sets level above expThresholds.length - 2, so level + 1 is always a
    // valid index.
    messages[11] = "Next level: " + GameData.expThresholds[level + 1] + "xp";
    // The panel is published only when this call raised the level and no load is in progress. The
    // array goes in by reference, and the hero is fully healed.
    if (prevLevel != level && !GameView.loading) {
      for (int i = 0; i < messages.length; i++) {
        if (messages[i] == null) {
          messages[i] = " ";
        }
      }
      BattleScreen.levelUpLines[unitType] = messages;
      BattleScreen.levelUpShown = true;
      levelledUp = true;
      hp = maxHp;
      energy = maxEnergy;
    }
  }

  /**
   * Rebuilds derived stats from the base values and current bonuses, and each vitality or
   * endurance point adds 15 to its maximum. For example, baseHp 100 with vitality 4 gives maxHp
   * 160. Without heal, hp and energy are only lowered to fit a smaller maximum.
   */
  public final void recalcStats(boolean heal) {
    attack = baseAttack + bonusAttack;
    intelligence = baseIntelligence + bonusIntelligence;
    vitality = baseVitality;
    endurance = baseEndurance;
    regen = baseRegen;
    maxHp = baseHp + vitality * 15;
    if (heal) {
      hp = maxHp;
    }
    if (hp > maxHp) {
      hp = maxHp;
    }
    maxEnergy = baseEnergy + endurance * 15;
    if (heal) {
      energy = maxEnergy;
    }
    if (energy > maxEnergy) {
      energy = maxEnergy;
    }
    // Enemies and hero types 0 and 2 gain 5 per attack point, while other units gain 2. For
    // example, attack 6 adds 30 versus 12.
    if (hostile
        || unitType == 0
        || unitType == 2) {
      minDamage = baseMinDamage + attack * 5;
      maxDamage = baseMaxDamage + attack * 5;
    } else {
      minDamage = baseMinDamage + attack * 2;
      maxDamage = baseMaxDamage + attack * 2;
    }
    // Each intelligence point adds 5, so intelligence 7 gives a spell bonus of 35.
    spellBonus = intelligence * 5;
  }

  /**
   * First centres the map view on this unit: a 240-pixel-wide screen is 12 tiles, so the x offset
   * is tileX - 6. It then scores every player unit from distance and lost health, keeps those that
   * pass a 3x3 neighbourhood check, and sets targetIndex to the best living one. pursueTarget and
   * attackTarget read the position stored in that row.
   */
  public final void chooseTarget() {
    (BattleScreen.map)
        .setOffset(
                tileX - GameView.screenWidth / 20 / 2,
                tileY - GameView.screenHeight / 20 / 2);
    hasTarget = false;
    for (int i = 0; i < targetScores.length; i++) {
      for (int n = 0; n < targetScores[i].length; n++) {
        targetScores[i][n] = 0;
      }
    }
    // Only a positive best is reset. After the reset, any row scoring 0 or more can win.
    if (bestScore > 0) {
      bestScore = 0;
    }
    // Column 2 is (34 - Manhattan distance) * 5 and column 3 is the percentage of hp lost, so
    // being near and being hurt both raise the score. A target 4 tiles away at 30/120 hp scores
    // 150 + 75 = 225. Each player unit's maxHp must be nonzero for the division.
    for (int slot = 0; slot < (BattleScreen.instance.playerUnits).length; slot++) {
      (targetScores[slot])[0] = (BattleScreen.instance.playerUnits[slot]).tileX;
      (targetScores[slot])[1] = (BattleScreen.instance.playerUnits[slot]).tileY;
      (targetScores[slot])[2] =
          34
              - (BattleScreen.abs
                      ((targetScores[slot])[0] - tileX)
                  + BattleScreen.abs((targetScores[slot])[1] - tileY));
      (targetScores[slot])[3] =
          100
              - 100
                  * (BattleScreen.instance.playerUnits[slot]).hp
                  / (BattleScreen.instance.playerUnits[slot]).maxHp;
      (targetScores[slot])[2] *= 5;
      (targetScores[slot])[4] = (targetScores[slot])[2] + (targetScores[slot])[3] + 0;
      // The flag starts false, and once it is true the remaining cells are skipped. It becomes
      // true when any cell in the 3x3 block around the target, including the target's own tile,
      // holds a dead unit. It also becomes true when an orthogonal neighbour holds no unit and its
      // tile's extraData entry is not 1. Layer 0 values below 4 and layer 1 values below 15 are
      // read as unit indexes.
      boolean occupied = false;
      Unit t = BattleScreen.instance.playerUnits[slot];
      for (int c = -1; c < 2; c++) {
        for (int r = -1; r < 2; r++) {
          if (occupied || t.tileX + c < 0 || t.tileY + r < 0 ||
              t.tileX + c >= (BattleScreen.map).mapWidth
              || t.tileY + r >= (BattleScreen.map).mapHeight) {
            continue;
          }
          if (BattleScreen.instance.getTileLayer(t.tileX + c, t.tileY + r, 0) < 4) {
            occupied = (BattleScreen.instance.playerUnits[BattleScreen.instance.getTileLayer(t.tileX + c, t.tileY + r, 0)]).dead;
          } else if (BattleScreen.instance.getTileLayer(t.tileX + c, t.tileY + r, 1) < 15) {
            occupied = (BattleScreen.instance.enemyUnits[BattleScreen.instance.getTileLayer(t.tileX + c, t.tileY + r, 1)]).dead;
          } else if ((BattleScreen.map).extraData[(BattleScreen.map).tiles[t.tileX + c][t.tileY + r]] != 1 &&
             ((c == 0 && (r == 1 || r == -1)) || (r == 0 && (c == 1 || c == -1)))) {
            occupied = true;
          }
        }
      }
      // Targets without such a cell drop to score 0. Because of >=, a later slot wins a tie, and
      // if no slot qualifies targetIndex keeps its previous value.
      if (!occupied) {
        (targetScores[slot])[4] = 0;
      } else if ((targetScores[slot])[4] >= bestScore
          && !(BattleScreen.instance.playerUnits[slot]).dead) {
        bestScore = (targetScores[slot])[4];
        targetIndex = slot;
      }
    }
    // A taunt overrides the choice with player slot 2 on each call until tauntTimer counts down to
    // 0.
    if (taunting) {
      tauntTimer--;
      targetIndex = 2;
      if (tauntTimer <= 0) {
        taunting = false;
      }
    }
  }

  /**
   * Among tiles up to 3 columns and 3 rows away whose layer 2 holds 1, picks the one closest by
   * Manhattan distance to the target position chosen by chooseTarget. showMoveRange runs first.
   * The unit then moves there or ends its turn. Ties keep the first tile in scan order, and if no
   * tile is found the unit's own tile stays the pick.
   */
  public final void pursueTarget() {
    BattleScreen.instance.showMoveRange(this, true);
    bestDistance = 35;
    int[] bestTile = new int[] {tileX, tileY};
    for (int c = tileX - 3; c <= tileX + 3; c++) {
      for (int r = tileY - 3; r <= tileY + 3; r++) {
        if (c < 0 || r < 0 || c >= (BattleScreen.map).mapWidth
            || r >= (BattleScreen.map).mapHeight) {
          continue;
        }
        if (BattleScreen.instance.getTileLayer(c, r, 2) != 1) {
          continue;
        }
        int dist =
            BattleScreen.abs((targetScores[targetIndex])[0] - c)
                + BattleScreen.abs((targetScores[targetIndex])[1] - r);
        // aiMode 2 never accepts a tile adjacent to the target, so it stops at a distance of 2 or
        // more.
        if (bestDistance > dist && aiMode != 2) {
          bestDistance = dist;
          bestTile[0] = c;
          bestTile[1] = r;
          continue;
        }
        if (aiMode == 2 && bestDistance > dist && dist > 1) {
          bestDistance = dist;
          bestTile[0] = c;
          bestTile[1] = r;
        }
      }
    }
    int currentDist =
        BattleScreen.abs((targetScores[targetIndex])[0] - tileX)
            + BattleScreen.abs((targetScores[targetIndex])[1] - tileY);
    // Phase 0 always moves and phase 1 never does. Phases 2 to 5 move only when the target is
    // close enough, so phase 3 needs a distance of 5 or less. Moving resets phase to 0.
    if ((phase > 1 && currentDist <= retreatRanges[phase]) || phase == 0) {
      phase = 0;
      moveTo(bestTile[0], bestTile[1]);
    } else {
      turnDone = true;
    }
  }

  /**
   * Attacks the chosen target if it is within currentStats[3]. Otherwise it attacks the first
   * living player unit found within that reach. It starts at most one combat, and sets blocked if
   * none starts. Distances are Manhattan, so the reach is a diamond.
   */
  public final void attackTarget() {
    // Type 11 and aiMode 1 attack with rangedStats. Other units keep whatever currentStats already
    // holds.
    if (unitType == 11) {
      currentStats = rangedStats;
    }
    if (aiMode == 1) {
      currentStats = rangedStats;
    }
    hasTarget = false;
    // Uses the target position recorded by chooseTarget, not that unit's live tile.
    bestDistance =
        BattleScreen.abs((targetScores[targetIndex])[0] - tileX)
            + BattleScreen.abs((targetScores[targetIndex])[1] - tileY);
    if ((bestDistance <= currentStats[3] && aiMode != 2)
        || (aiMode == 2 && bestDistance > 1 && bestDistance <= currentStats[3])) {
      // aiMode 1 switches to attackStats when the target is adjacent. This replaces the ranged stats
      // that were just chosen.
      if (aiMode == 1 && bestDistance == 1) {
        currentStats = attackStats;
      }
      // Phase 1 survives an attack, and any other phase returns to 0.
      if (phase != 1) {
        phase = 0;
      }
      BattleScreen.instance.startCombat(this, (BattleScreen.instance.playerUnits[targetIndex]), 0);
      hasTarget = true;
    } else {
      // Scans a square of side 2 * reach + 1 for player units on layer 0. Once hasTarget is set,
      // every later cell is skipped.
      for (int c = -currentStats[3]; c <= currentStats[3]; c++) {
        for (int r = -currentStats[3]; r <= currentStats[3]; r++) {
          if (hasTarget || tileX + c < 0 || tileY + r < 0 ||
              tileX + c >= (BattleScreen.map).mapWidth
              || tileY + r >= (BattleScreen.map).mapHeight
              || BattleScreen.instance.getTileLayer(tileX + c, tileY + r, 0) >= 4) {
            continue;
          }
          Unit t = BattleScreen.instance.playerUnits[BattleScreen.instance.getTileLayer(tileX + c, tileY + r, 0)];
          int dist = BattleScreen.abs(t.tileX - tileX) + BattleScreen.abs(t.tileY - tileY);
          // aiMode 2 skips adjacent units here too, and aiMode 1 switches to attackStats at
          // distance 1.
          if (!t.dead && dist <= currentStats[3]
              && (aiMode != 2 || (aiMode == 2 && dist > 1))) {
            if (dist == 1 && aiMode == 1) {
              currentStats = attackStats;
            }
            if (phase != 1) {
              phase = 0;
            }
            BattleScreen.instance.startCombat(this, t, 0);
            hasTarget = true;
          }
        }
      }
    }
    if (!hasTarget) {
      blocked = true;
    }
  }

  /**
   * Claims the destination tile on the unit's layer at once, before the glide, and sets the
   * fixed-point start and end positions for advance. Facing becomes 3 or 2 when x changes, and 1
   * or 0 only for purely vertical moves.
   */
  public final void moveTo(int tx, int ty) {
    if (!hostile) {
      BattleScreen.instance.setTileLayer(tx, ty, 0, unitType);
    } else {
      BattleScreen.instance.setTileLayer(tx, ty, 1, unitIndex);
    }
    moveX = (tileX << 10) * 20;
    moveY = (tileY << 10) * 20;
    prevTileX = tileX;
    prevTileY = tileY;
    targetTileX = tx;
    targetTileY = ty;
    destX = (tx << 10) * 20;
    destY = (ty << 10) * 20;
    // If x does not change, stepDirX keeps its old value. advance's clamp still holds moveX at
    // destX.
    if (destX < moveX) {
      stepDirX = -1;
      facing = 3;
    } else if (destX > moveX) {
      stepDirX = 1;
      facing = 2;
    }
    // A move with no change in y takes stepDirY 1, and the clamp keeps moveY at destY.
    if (destY < moveY) {
      stepDirY = -1;
      if (destX == moveX) {
        facing = 1;
      }
    } else {
      stepDirY = 1;
      if (destX == moveX) {
        facing = 0;
      }
    }
    moving = true;
  }

  /**
   * Each call moves the unit by speed * moveSpeed fixed-point units per axis, without passing the
   * destination. Arrival is noticed at the start of the call after the position reaches it. That
   * call finishes the move, and later calls change nothing.
   */
  public final void advance(int speed) {
    if (!moving) {
      return;
    }
    if (moveX == destX && moveY == destY) {
      moving = false;
      tileX = targetTileX;
      tileY = targetTileY;
      // Outside scripted scenes, arrival ends the turn. In scripted scenes, certain unit types on
      // certain levels vanish instead and free their layer-1 tile.
      if (!BattleScreen.instance.scripted) {
        turnDone = true;
      } else if ((hostile && unitType == 6
                  && (BattleScreen.instance.level == 2
                  || BattleScreen.instance.level == 4))
          || unitType == 12 && BattleScreen.instance.level == 12) {
        dead = true;
        visible = false;
        hp = 0;
        BattleScreen.instance.setTileLayer(tileX, tileY, 1, 15);
      }
      if (!hostile) {
        // The old tile is cleared before the new one is written, so a move onto the same tile
        // still leaves the unit marked.
        if (prevTileX >= 0 && prevTileY >= 0) {
          BattleScreen.instance.setTileLayer(prevTileX, prevTileY, 0, 5);
        }
        BattleScreen.instance.setTileLayer(tileX, tileY, 0, unitType);
        // If the cursor rests on another hero, that hero becomes the selected and focused unit.
        if ((BattleScreen.instance).cursorX != tileX
                || (BattleScreen.instance).cursorY != tileY) {
          (BattleScreen.instance).showFace = false;
          if (BattleScreen.instance.getTileLayer((BattleScreen.instance).cursorX,
                (BattleScreen.instance).cursorY, 0) < 4) {
            BattleScreen.selectedUnit =
                BattleScreen.instance.getTileLayer((BattleScreen.instance).cursorX, (BattleScreen.instance).cursorY, 0);
            (BattleScreen.instance).focusedUnit =
                BattleScreen.instance.getTileLayer((BattleScreen.instance).cursorX, (BattleScreen.instance).cursorY, 0);
            (BattleScreen.instance).showFace = true;
          }
        }
      } else {
        // A unit removed by the scripted case is not written back, so its tile stays 15.
        BattleScreen.instance.setTileLayer(prevTileX, prevTileY, 1, 15);
        if (!dead) {
          BattleScreen.instance.setTileLayer(tileX, tileY, 1, unitIndex);
        }
      }
      if (!hostile) {
        BattleScreen.instance.mainMenu.items =
            (BattleScreen.instance).mainMenuItems;
        BattleScreen.instance.subMenuOpen = false;
        BattleScreen.instance.menuVisible = false;
      }
      if (!hostile && BattleScreen.selectedUnit == unitType) {
        BattleScreen.instance.targetMode = false;
      }
    }
    // While only y remains to travel, facing switches to 1 when moving toward smaller y and to 0
    // otherwise.
    if (moveX == destX && moving) {
      if (destY < moveY) {
        facing = 1;
      } else {
        facing = 0;
      }
    }
    // Each axis moves by stepDir * moveSpeed * speed and is clamped with min for positive travel
    // or max for negative travel, so speed 2 moves 48 units per call.
    if (stepDirX == 1) {
      moveX = Math.min(moveX + stepDirX * (moveSpeed * speed), destX);
    } else {
      moveX = Math.max(moveX + stepDirX * (moveSpeed * speed), destX);
    }
    if (stepDirY == 1) {
      moveY = Math.min(moveY + stepDirY * (moveSpeed * speed), destY);
    } else {
      moveY = Math.max(moveY + stepDirY * (moveSpeed * speed), destY);
    }
  }

  /**
   * Advances the attack, defend and cast animation clocks by the dt passed in, and does nothing
   * unless one of those flags is set.
   */
  public final void tickEffects(long dt) {
    if (!attacking && !defending && !casting) {
      return;
    }
    effectTime += dt;
    // Each call recomputes animFrame from effectTime. Past 100 it resets to 0, then steps through
    // every threshold already passed, so one large dt can jump straight to frame 3. Attacks step
    // at 300, 500 and 700, while defend and cast step at 500, 1100 and 1500.
    if (attacking) {
      if (effectTime > 100) {
        animFrame = 0;
      }
      if (effectTime > 300 && animFrame == 0) {
        animFrame = 1;
      }
      if (effectTime > 500 && animFrame == 1) {
        animFrame = 2;
      }
      if (effectTime > 700 && animFrame == 2) {
        animFrame = 3;
      }
    } else {
      if (effectTime > 100) {
        animFrame = 0;
      }
      if (effectTime > 500 && animFrame == 0) {
        animFrame = 1;
      }
      if (effectTime > 1100 && animFrame == 1) {
        animFrame = 2;
      }
      if (effectTime > 1500 && animFrame == 2) {
        animFrame = 3;
      }
    }
    // Attacks end after 900 and defend or cast after 2200, and only once frame 3 is reached.
    // Ending clears all three flags and the aura, and resets BattleScreen's hideCursor,
    // moveSelecting and showFace.
    if ((effectTime > 900 && animFrame == 3 && attacking)
        || (effectTime > 2200 && animFrame == 3 && (defending || casting))) {
      attacking = false;
      defending = false;
      casting = false;
      auraActive = false;
      BattleScreen.instance.hideCursor = false;
      BattleScreen.instance.moveSelecting = false;
      BattleScreen.instance.showFace = false;
      // When the animation ends, the stored damageTaken is shown once as a popup. A positive value
      // uses kind 1, and a negative value shows its magnitude with kind 0.
      if (!pendingRemove) {
        if (damageTaken > 0) {
          BattleScreen.instance.addFloatingText(
              true,
              BattleScreen.popupX + 78,
              BattleScreen.popupY + 22,
              damageTaken,
              1,
              0);
          (BattleScreen.instance).animating = true;
          (BattleScreen.instance).floatOffset = 0;
          (BattleScreen.instance).timer = 0;
        } else if (damageTaken < 0) {
          BattleScreen.instance.addFloatingText(
              true,
              BattleScreen.popupX + 78,
              BattleScreen.popupY + 22,
              -damageTaken,
              0,
              0);
          (BattleScreen.instance).animating = true;
          (BattleScreen.instance).floatOffset = 0;
          (BattleScreen.instance).timer = 0;
        }
      }
      // pendingRemove suppresses exactly one popup and is cleared here.
      if (pendingRemove) {
        pendingRemove = false;
      }
    }
  }

  /**
   * Draws the unit in one of four views: 0 and 1 are the combat popup slots at x offsets 37 and
   * 75, 2 is a single enemy at screen centre, and 3 is the map. Each sprite sheet is cut into
   * 20x24 cells by setting a clip and shifting the image by -column * 20 and -row * 24. Anchor 20
   * is Graphics.TOP | Graphics.LEFT.
   */
  public final void render(int view, Graphics g) {
    // A hidden unit is skipped only when it is also dead.
    if (!visible && dead) {
      return;
    }
    animTick++;
    if (view == 0) {
      g.setClip(BattleScreen.popupX + 37, BattleScreen.popupY + 31, 20, 24);
      // The popup starts its attack when animTick, which this method increments on every draw,
      // reaches exactly 25.
      if (animTick == 25) {
        attacking = true;
        animFrame = 0;
      }
      // Row 4 holds the attack frames, chosen by animFrame and raised by spriteLift. The idle pose
      // is row 2.
      if (!hostile) {
        if (attacking) {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              BattleScreen.popupX + 37 - animFrame * 20,
              BattleScreen.popupY + 31 - 4 * 24 - spriteLift, 20);
        } else {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              BattleScreen.popupX + 37,
              BattleScreen.popupY + 31 - 2 * 24, 20);
        }
      } else {
        if (attacking) {
          g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
              BattleScreen.popupX + 37 - animFrame * 20,
              BattleScreen.popupY + 31 - 4 * 24 - spriteLift, 20);
        } else {
          g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
              BattleScreen.popupX + 37,
              BattleScreen.popupY + 31 - 2 * 24, 20);
        }
      }
    }
    if (view == 1) {
      g.setClip(BattleScreen.popupX + 75, BattleScreen.popupY + 31, 20, 24);
      if (animTick == 25) {
        attacking = true;
        animFrame = 0;
      }
      if (!hostile) {
        // On the right slot, frames 2 and 3 show hit row 5 only when damageTaken is positive.
        // Otherwise row 3 is the pose.
        if (animFrame == 3 || animFrame == 2) {
          if (damageTaken > 0) {
            if (animFrame == 3) {
              g.drawImage(BattleScreen.instance.charImages[unitType],
                  BattleScreen.popupX + 75 - 20,
                  BattleScreen.popupY + 31 - 5 * 24, 20);
            } else if (animFrame == 2) {
              g.drawImage(BattleScreen.instance.charImages[unitType],
                  BattleScreen.popupX + 75,
                  BattleScreen.popupY + 31 - 5 * 24, 20);
            }
          } else {
            g.drawImage(BattleScreen.instance.charImages[unitType],
                BattleScreen.popupX + 75,
                BattleScreen.popupY + 31 - 3 * 24, 20);
          }
        } else {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              BattleScreen.popupX + 75,
              BattleScreen.popupY + 31 - 3 * 24, 20);
        }
      } else {
        if (animFrame == 3 && damageTaken > 0) {
          g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
              BattleScreen.popupX + 75,
              BattleScreen.popupY + 31 - 5 * 24, 20);
        } else {
          g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
              BattleScreen.popupX + 75,
              BattleScreen.popupY + 31 - 3 * 24, 20);
        }
      }
      // The effect overlay uses its own 20x20 clip and column animFrame - 1, so frames 1 to 3 show
      // columns 0 to 2.
      if (animFrame != 0 && attacking) {
        g.setClip(BattleScreen.popupX + 75, BattleScreen.popupY + 31 + 4, 20, 20);
        g.drawImage(BattleScreen.instance.effectsImage,
            BattleScreen.popupX + 75 - (animFrame - 1) * 20,
            BattleScreen.popupY + 31 + 4 - shadowOffset, 20);
      }
    }
    if (view == 2) {
      g.setClip(GameView.screenWidth / 2 - 10, GameView.screenHeight / 2, 20, 24);
      g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
          GameView.screenWidth / 2 - 10, GameView.screenHeight / 2, 20);
    }
    // Map-view cases are tested in order: dead and not casting, defending, casting, standing, then
    // gliding.
    if (view == 3) {
      if (dead && !casting) {
        // Tile minus map offset, times 20, gives the screen pixel, and the clip starts 2 pixels
        // higher for the 24-pixel cell. Dead heroes use row 5, column 3, and dead enemies use row
        // 5, column 1.
        g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
            (tileY - (BattleScreen.map).offsetY) * 20 - 2, 20, 24);
        if (!hostile) {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              (tileX - (BattleScreen.map).offsetX) * 20 - 60,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2 - 5 * 24, 20);
        } else {
          g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
              (tileX - (BattleScreen.map).offsetX) * 20 - 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2 - 5 * 24, 20);
        }
      } else if (defending) {
        g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
            (tileY - (BattleScreen.map).offsetY) * 20 - 2, 20, 24);
        if (unitType == 1 || unitType == 3) {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              (tileX - (BattleScreen.map).offsetX) * 20 - animFrame * 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2 - 96, 20);
        } else {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              (tileX - (BattleScreen.map).offsetX) * 20 - animFrame * 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2 - 96 - spriteLift, 20);
        }
        if (casting) {
          if (auraActive) {
            g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
                (tileY - (BattleScreen.map).offsetY) * 20, 20, 20);
            g.drawImage(BattleScreen.instance.effectsImage,
                (tileX - (BattleScreen.map).offsetX) * 20 - effectOffset,
                (tileY - (BattleScreen.map).offsetY) * 20 - shadowOffset, 20);
          } else {
            g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
                (tileY - (BattleScreen.map).offsetY) * 20, 20, 20);
            g.drawImage(BattleScreen.instance.effectsImage,
                (tileX - (BattleScreen.map).offsetX) * 20 - animFrame * 20,
                (tileY - (BattleScreen.map).offsetY) * 20 - shadowOffset, 20);
          }
        }
        // After a defend frame the unit is left facing 2.
        facing = 2;
      } else if (casting) {
        if (!hostile) {
          g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2, 20, 24);
          g.drawImage(BattleScreen.instance.charImages[unitType],
              (tileX - (BattleScreen.map).offsetX) * 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2 - facing * 24 - spriteLift, 20);
          // With auraActive, the overlay is shifted by effectOffset instead of by the animFrame
          // column.
          if (auraActive) {
            g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
                (tileY - (BattleScreen.map).offsetY) * 20, 20, 20);
            g.drawImage(BattleScreen.instance.effectsImage,
                (tileX - (BattleScreen.map).offsetX) * 20 - effectOffset,
                (tileY - (BattleScreen.map).offsetY) * 20 - shadowOffset, 20);
          } else {
            g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
                (tileY - (BattleScreen.map).offsetY) * 20, 20, 20);
            g.drawImage(BattleScreen.instance.effectsImage,
                (tileX - (BattleScreen.map).offsetX) * 20 - animFrame * 20,
                (tileY - (BattleScreen.map).offsetY) * 20 - shadowOffset, 20);
          }
        } else {
          g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2, 20, 24);
          g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
              (tileX - (BattleScreen.map).offsetX) * 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2 - facing * 24 - spriteLift, 20);
          if (auraActive) {
            g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
                (tileY - (BattleScreen.map).offsetY) * 20, 20, 20);
            g.drawImage(BattleScreen.instance.effectsImage,
                (tileX - (BattleScreen.map).offsetX) * 20 - effectOffset,
                (tileY - (BattleScreen.map).offsetY) * 20 - shadowOffset, 20);
          } else {
            g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
                (tileY - (BattleScreen.map).offsetY) * 20, 20, 20);
            g.drawImage(BattleScreen.instance.effectsImage,
                (tileX - (BattleScreen.map).offsetX) * 20 - animFrame * 20,
                (tileY - (BattleScreen.map).offsetY) * 20 - shadowOffset, 20);
          }
        }
      } else if (!moving) {
        g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
            (tileY - (BattleScreen.map).offsetY) * 20 - 2, 20, 24);
        if (!hostile) {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              (tileX - (BattleScreen.map).offsetX) * 20,
              (tileY - (BattleScreen.map).offsetY) * 20 - 2 - facing * 24, 20);
        } else {
          if (dead && hostile) {
            g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
                (tileX - (BattleScreen.map).offsetX) * 20,
                (tileY - (BattleScreen.map).offsetY) * 20 - 2 - 6 * 24, 20);
          } else {
            // Confused enemies use row 5, plus column 2 of the effects image drawn over the tile.
            if (confused) {
              g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
                  (tileX - (BattleScreen.map).offsetX) * 20,
                  (tileY - (BattleScreen.map).offsetY) * 20 - 2 - 5 * 24, 20);
              g.setClip((tileX - (BattleScreen.map).offsetX) * 20,
                  (tileY - (BattleScreen.map).offsetY) * 20 + 2, 20, 20);
              g.drawImage(BattleScreen.instance.effectsImage,
                  (tileX - (BattleScreen.map).offsetX) * 20 - 2 * 20,
                  (tileY - (BattleScreen.map).offsetY) * 20 - 20 + 2, 20);
            } else {
              g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
                  (tileX - (BattleScreen.map).offsetX) * 20,
                  (tileY - (BattleScreen.map).offsetY) * 20 - 2 - facing * 24, 20);
            }
          }
        }
      } else {
        if (!moving) {
          return;
        }
        // While gliding, the pixel position comes from moveX >> 10, and the walk column comes from
        // the shared BattleScreen.animFrame rather than this unit's own frame.
        g.setClip((moveX >> 10) - (BattleScreen.map).offsetX * 20,
            (moveY >> 10) - (BattleScreen.map).offsetY * 20 - 2, 20, 24);
        if (!hostile) {
          g.drawImage(BattleScreen.instance.charImages[unitType],
              (moveX >> 10) - (BattleScreen.map).offsetX * 20 - BattleScreen.animFrame * 20,
              (moveY >> 10) - (BattleScreen.map).offsetY * 20 - 2 - facing * 24, 20);
        } else {
          g.drawImage(BattleScreen.instance.enemyImages[spriteIndex],
              (moveX >> 10) - (BattleScreen.map).offsetX * 20 - BattleScreen.animFrame * 20,
              (moveY >> 10) - (BattleScreen.map).offsetY * 20 - 2 - facing * 24, 20);
        }
      }
    }
  }

  /**
   * Runs each effect slot once. Expired slots (turns left 0), or every slot of a dead unit, are
   * undone and zeroed, and live slots are applied. Unless checkOnly is set, each turn count then
   * drops by one. damageReduction and damageTaken are rebuilt from zero on every call, and prevHp
   * and prevEnergy keep the values the regen popup compares against.
   */
  public final void applyEffects(boolean checkOnly) {
    damageTaken = 0;
    prevHp = hp;
    prevEnergy = energy;
    damageReduction = 0;
    for (int slot = 0; slot < effects.length; slot++) {
      // Zeroing the id here means this slot then matches none of the active cases below.
      if (effects[slot][2] == 0 || dead) {
        if (effects[slot][0] == 31) {
          bonusAttack = 0;
        } else if (effects[slot][0] == 32) {
          bonusIntelligence = 0;
        } else if (effects[slot][0] == 2 || effects[slot][0] == 20) {
          // This subtracts the expired reduction from the running total, clamped at 0.
          if (damageReduction != effects[slot][1]) {
            damageReduction -= effects[slot][1];
            if (damageReduction < 0) {
              damageReduction = 0;
            }
          } else {
            damageReduction = 0;
          }
        } else if (effects[slot][0] == 21) {
          shieldEffect = 0;
        } else if (effects[slot][0] == 22) {
          hasteEffect = 0;
        } else if (effects[slot][0] == 10) {
          confused = false;
          effectToggle = false;
        }
        effects[slot][0] = 0;
        effects[slot][1] = 0;
        effects[slot][2] = 0;
        recalcStats(false);
      }
      if (effects[slot][0] == 1) {
        hp += effects[slot][1];
        if (hp > maxHp) {
          // Overhealing clamps hp and sets turns left to 0, so the heal expires on the next call.
          hp = maxHp;
          effects[slot][2] = 0;
        }
      } else if (effects[slot][0] == 2) {
        // Several type-2 slots add up, so values 10 and 4 give 14.
        damageReduction += effects[slot][1];
      } else if (effects[slot][0] == 20) {
        // Effect 20 adds nothing while it runs.
      } else if (effects[slot][0] == 21) {
        shieldEffect = effects[slot][1];
      } else if (effects[slot][0] == 22) {
        hasteEffect = effects[slot][1];
      } else if (effects[slot][0] == 31 || effects[slot][0] == 32) {
        if (effects[slot][0] == 32) {
          bonusIntelligence = effects[slot][1];
          intelligence = baseIntelligence + bonusIntelligence;
        } else {
          bonusAttack = effects[slot][1];
          attack = baseAttack + bonusAttack;
        }
      } else if (effects[slot][0] == 4) {
        energy += effects[slot][1];
        if (energy > maxEnergy) {
          energy = maxEnergy;
        }
      } else if (effects[slot][0] == 7) {
        // Type 7 replaces rather than adds, so the last such slot sets the damage.
        damageTaken = effects[slot][1];
      } else if (effects[slot][0] == 10) {
        // When effectToggle is set, confusion ends on this pass and the toggle clears itself.
        if (!effectToggle) {
          confused = true;
        } else {
          confused = false;
          effectToggle = false;
        }
      }
      // With checkOnly, slots are applied without spending turns.
      if (effects[slot][2] > 0 && !checkOnly) {
        effects[slot][2]--;
      }
      // Called after every slot so each bonus change reaches attack, intelligence and the damage
      // range at once. With heal false it only trims hp and energy.
      recalcStats(false);
    }
    if (!checkOnly) {
      if (!hostile && !dead) {
        // Heroes regenerate twice their regen stat in both hp and energy each turn,
        // capped at the maxima. The popup kind depends on which of the two changed. If neither
        // changed, the method returns without setting acted.
        hp += regen * 2;
        energy += regen * 2;
        if (hp > maxHp) {
          hp = maxHp;
        }
        if (energy > maxEnergy) {
          energy = maxEnergy;
        }
        int hpChange = hp - prevHp;
        int energyChange = energy - prevEnergy;
        if (hp != prevHp && energy != prevEnergy) {
          // Kind 5 carries both changes, kind 0 hp only, and kind 3 energy only. For example,
          // regen 3 from below both maxima gives +6 and +6.
          BattleScreen.instance.addFloatingText(true, tileX, tileY, hpChange, 5, energyChange);
        } else if (hp != prevHp && energy == prevEnergy) {
          BattleScreen.instance.addFloatingText(true, tileX, tileY, hpChange, 0, 0);
        } else if (hp == prevHp && energy != prevEnergy) {
          BattleScreen.instance.addFloatingText(true, tileX, tileY, energyChange, 3, 0);
        } else {
          return;
        }
      } else if (hostile && damageTaken != 0 && !dead) {
        // Enemies take stored damageTaken as damage. On a kill, expReward is added to the
        // xp of every surviving player unit.
        hp -= damageTaken;
        if (hp <= 0) {
          // The death check runs before xp is handed out and before the damage popup.
          BattleScreen.instance.checkUnitDeath(this);
          for (int slot = 0; slot < (BattleScreen.instance.playerUnits).length; slot++) {
            if (!(BattleScreen.instance.playerUnits[slot]).dead) {
              (BattleScreen.instance.playerUnits[slot]).xp += expReward;
            }
          }
        }
        BattleScreen.instance.addFloatingText(true, tileX, tileY, damageTaken, 1, 0);
      } else {
        return;
      }
      // acted is set only when a popup was shown.
      acted = true;
    }
  }
}
