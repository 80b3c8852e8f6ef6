/*
 * Loads compiled script files into Script objects and runs them one opcode per visit from the game
 * loop. load reads a binary stream holding the opcode count, each opcode's string and int
 * arguments, the exported subroutines, the global variables and the script's own variables, and
 * caches the result by file name. addScript starts a script and queues it in the shared static
 * list. On each update the list is walked and execute hands the opcode at the script's pc to a
 * helper, then advances pc. Scripts share the static globals map, one operand stack and
 * currentTarget, the sprite that the last sprite opcode looked up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ScriptInterpreter implements OpcodeTable {

   private GameCanvas game;

   /**
    * Static, so every interpreter sees the same running scripts; update and reset walk it from the
    * end because removeScript can shrink it during the walk.
    */
   public static Vector scripts = new Vector();
   /**
    * Operand stack shared by all scripts: opcode 61 pushes, opcode 62 pops into a new local,
    * opcode 63 pops a return line, and callFunction receives it too.
    */
   private Stack stack = new Stack();

   /**
    * Keyed by file name including the ".sc" suffix; a cached Script is returned as is, with its
    * current pc and variables, and only reset empties the cache.
    */
   private static Hashtable loadedScripts = new Hashtable();

   /**
    * True after update when any queued script is persistent.
    */
   public boolean needsUpdate = false;
   /**
    * Set by the move, walk, motion, state, enable and disable opcodes to the sprite they look up
    * by id.
    */
   public Effect currentTarget;

   public int lastOpcode;

   /**
    * Interpreter-wide flag set by opcode 59; while it is true and the game has script sprites,
    * execute returns before dispatching, so every script pauses, not just the one that set it.
    */
   boolean skipWait = false;

   /**
    * Indexed by motion codes 0 to 3 in execSetMotion, e.g. code 0 gives speed 2 and code 1 gives
    * speed 1.
    */
   int[] speedTable = {2, 1, 3, 4};

   public ScriptInterpreter(GameCanvas game) {
      this.game = game;
      this.registerBuiltins();
   }

   /**
    * Creates a global with value 0 only for names that findGlobal does not find, so values already
    * set survive repeated calls.
    */
   public void registerBuiltins() {
      for (int i = 0; i < Names.names.length; i++) {
         if (ScriptOps.findGlobal(Names.names[i]) == null) {
            Variable var = new Variable(Names.names[i], 0);
            GameCanvas.globals.put(Names.names[i], var);
         }
      }
   }

   public static void addScript(Script script) {
      // The contains check keeps a script from being started twice, but hotspots are disabled even
      // when it was already queued.
      if (!scripts.contains(script)) {
         script.running = true;
         script.start();
         scripts.addElement(script);
      }
      GameCanvas.hotspotsEnabled = false;
   }

   /**
    * Clearing variables empties the vector kept by the Script object; since load may still have it
    * cached, a later load returns the same object with that list emptied.
    */
   public static synchronized void removeScript(Script script) {
      scripts.removeElement(script);
      script.variables.removeAllElements();
   }

   public void reset() {
      currentTarget = null;
      loadedScripts.clear();
      // Walks from the end because each removeScript call shrinks the vector.
      for (int i = scripts.size() - 1; i >= 0; i--) {
         removeScript((Script)scripts.elementAt(i));
      }
      GameCanvas.hotspotsEnabled = true;
   }

   public static Script load(String name, Effect currentTarget, boolean repeat) {
      Script script = null;
      // Names without the suffix get ".sc" appended, so "intro" and "intro.sc" share one cache
      // entry.
      if (!name.endsWith(".sc")) name = name + ".sc";
      // On a cache hit the currentTarget and repeat arguments are ignored and the cached settings
      // stay.
      if (loadedScripts.containsKey(name)){
         script = (Script)loadedScripts.get(name);
         return script;
      }
      try {
         script = new Script(currentTarget);
         // Any file whose name contains "s1.sc" is marked persistent, which makes update set
         // needsUpdate while it is queued.
         if (name.indexOf("s1.sc") != -1) script.persistent = true;
         script.repeat = repeat;

         DataInputStream stream = Utils.openStream(name);

         // Stream layout: a short opcode count, then per opcode a short id, optional int counts,
         // its strings and its ints; then exports, globals and locals, each preceded by a short
         // count.
         short count  = stream.readShort();
         script.opCount = count;
         script.opcodes = new short[count];
         script.intArgs = new int[count][];
         script.strArgs = new String[count][];
         short id = 0;
         int s1 = 0;
         int i1 = 0;
         for (int index=0; index<count; index++){
            id = stream.readShort();
            script.opcodes[index] = id;
            // A count of -1 in OpcodeTable means the count is stored in the stream as an int; if
            // both are -1 the string count comes first, then the int count, then all strings, then
            // all ints.
            s1 = OpcodeTable.stringCounts[id];
            i1 = OpcodeTable.intCounts[id];
            if (s1 == -1) s1 = stream.readInt();
            script.strArgs[index] = new String[s1];
            if (i1 == -1) i1 = stream.readInt();
            script.intArgs[index] = new int[i1];

            readScriptBody(script, index, stream);
         }
         // Each export is stored as a UTF name, a byte and a short, and is kept in script.exports
         // under that name.
         short exportedSubs = stream.readShort();
         for (int i = 0; i < exportedSubs; i++) {
            String key = stream.readUTF();
            byte b = stream.readByte();
            short s= stream.readShort();
            script.exports.put(key, new ScriptExport(key, b, s));
         }
         short varCount = stream.readShort();
         // These variables go into the shared globals map, replacing any global of the same name,
         // and also into this script's variable list.
         for (int i = 0; i < varCount; i++) {
            String key = stream.readUTF();
            int value = stream.readInt();
            Variable var = new Variable(key, value);
            GameCanvas.globals.put(key, var);
            script.variables.addElement(var);
         }
         // Reuses s1 as the count of variables that stay private to the script and never enter
         // globals.
         s1 = stream.readShort();
         for (int i = 0; i < s1; i++) {
            String key = stream.readUTF();
            script.variables.addElement(new Variable(key, stream.readInt()));
         }
         stream.close();

         stream = null;
         loadedScripts.put(name, script);
      }
      catch (IOException exception) {
         // The IOException is passed on and the partly filled Script is still returned, but it is
         // not cached, so the next load reads the file again.
         ErrorLogger.logException(exception);
      }
      return script;
   }

   /**
    * Fills the arrays that load has already sized for this opcode, strings first and ints after,
    * which matches the stream order.
    */
   private static void readScriptBody(Script script, int index, DataInputStream stream) throws IOException {
      for (int i = 0; i < script.strArgs[index].length; i++)
         script.strArgs[index][i] = stream.readUTF();
      for(int i=0; i<script.intArgs[index].length; i++)
         script.intArgs[index][i] = stream.readInt();
   }

   public void update() {
      // Cleared and then set again by each persistent script visited, so it reflects only the
      // current list.
      needsUpdate = false;
      // Re-enabled here; execute disables hotspots again for any script still running, so they
      // stay enabled only if no script is running.
      GameCanvas.hotspotsEnabled = true;
      Script currentScript;
      // Walks backwards because execute may call removeScript on the current entry.
      for (int i = scripts.size() - 1; i >= 0; i--) {
         currentScript = (Script)scripts.elementAt(i);
         execute(currentScript);
         if (currentScript.persistent) needsUpdate = true;
      }
   }

   /**
    * This is the core method that takes one script line and calls appropriate commands
    */
   private void execute(Script script) {
      // A script marked not running is removed on its next visit, so stopping takes effect one
      // update later.
      if (!script.running) {
         removeScript(script);
         return;
      }
      else {
         GameCanvas.hotspotsEnabled = false;
         // Reaching index opCount-1 ends the script without dispatching; the removal happens on
         // the following visit.
         if (script.pc >= script.opCount-1) {
            script.running = false;
            return;
         }

         script.running = true;
         // While an active timer's deadline lies in the future the script does nothing this visit;
         // opcode 13 arms the timer.
         if (script.timer != null)
            if(script.timer.active){
               if (System.currentTimeMillis() > script.timer.deadline)
                  script.timer.active = true;
               else return;
            }

         if(skipWait && game.hasScriptSprites()) return;

         // Camera panning, map transitions and scrolling hold all scripts, whatever their skipWait
         // setting.
         if(!game.cameraPanning && !GameCanvas.transitioning && !game.scrolling) {

            // Only scripts with skipWait set by opcode 49 keep running while a dialog is open or a
            // boss is active.
            if (!script.skipWait) {
               if(game.dialogOpen) return;
               if(game.hasBossActive()) return;
            }

            short op = script.opcodes[script.pc];
            switch(op) {
               case 0:                 execAssign(script); break;
               case 1:                 execJumpIfNotEqual(script); break;
               case 2:                 execJumpIfLessEq(script); break;
               case 3:                 execJumpIfGreaterEq(script); break;
               case 4:                 execCompute(script); break;
               case 5:                 execMoveTo(script); break;
               case 6:                 execWalkTo(script); break;
               case 7:                 execSetMotion(script); break;
               case 8:                 execEnable(script); break;
               case 9:                 execShowMessage(script); break;
               case 10:                game.clearPortraits(); break;
               case 13:                execSetTimeout(script); break;
               case 14:                execGoto(script); break;
               case 15:                execCallFunction(script); break;
               case 20:                execPrintMission(script); break;
               case 21:                execActivate(script); break;
               case 22:                execNoop(script); break;
               case 23:                execSetTile(script); break;
               // The interpreter's currentTarget is passed along to execCreateUnit.
               case 24:                execCreateUnit(currentTarget, script); break;
               case 26:                execWait(script); break;
               case 27:                execLoadMap(script); break;
               case 28:                execSetState(script); break;
               case 30:                execSetVar(script); break;
               case 31:                execLeaveParty(script); break;
               case 32:                execJoinParty(script); break;
               case 33:                ScriptOps.disableSkills(game, -1); break;
               case 34: {
                  int skillIndex = script.intArg(0);
                  ScriptOps.enableSkill(game, skillIndex);
                  break;
               }
               case 35:                execShowText(script); break;
               case 37:                execOpenShop(script); break;
               case 39:                execIgnoreThree(script); break;
               case 42: {
                  int spriteId = script.intArg(0);
                  boolean visible = (script.intArg(1) != 0);
                  // Looks up the sprite by id and shows it when the second argument is non-zero.
                  GameCanvas.findSpriteById(spriteId).visible = visible;
                  break;
               }
               case 43: {
                  int eventId = script.intArg(0);
                  game.panCameraTo(eventId);
                  break;
               }
               case 44:                execIgnoreTwo(script); break;
               case 46:                execDisable(script); break;
               case 47:                execDeactivate(script); break;
               case 48:                execIgnoreArg(script); break;
               case 49: {
                  boolean flag = (script.intArg(0) != 0);
                  // Turning repeat on makes execute recurse to the next opcode in the same visit,
                  // and skipWait lets those opcodes run during dialogs.
                  script.repeat = flag;
                  script.skipWait = flag;
                  break;
               }
               case 50:                execFlashScreen(script); break;
               case 51:                execDiscard(script); break;
               // Returns before the pc increment and the repeat check; the script is removed on
               // its next visit.
               case 52:                script.running = false; return;
               case 54:                ScriptOps.clearMissions(game); break;
               case 55:                ScriptOps.showCurrentMission(game); break;
               case 56:                ScriptOps.completeMissions(game); break;
               case 58: {
                  boolean flag = (script.intArg(0) != 0);
                  ScriptOps.setBlackScreen(game, flag);
                  break;
               }
               case 59:                execAddSprite(script); break;
               case 60:                execDeclareLocal(script); break;
               // Pushes the argument as an int literal if it parses; otherwise pushes the named
               // variable's value, or 0 when no variable has that name.
               case 61: {
                  String target = script.stringArg(0);
                  int value = 0;
                  int parsed;
                  try{
                     parsed = Integer.parseInt(target);
                  }
                  catch(Exception exception){
                     Variable var = ScriptOps.findVariable(script, target);
                     parsed = (var != null) ? var.getValue() : value;
                  }
                  stack.push(new Integer(parsed));
                  break;
               }
               case 62: {
                  String variableName = script.stringArg(0);
                  // Pops the value pushed by an earlier opcode 61 and binds it to a new variable
                  // kept in both the local and the full variable lists.
                  int val = ((Integer)stack.pop()).intValue();
                  Variable var = new Variable(variableName, val);
                  script.localVars.addElement(var);
                  script.variables.addElement(var);
                  break;
               }
               case 63:
                  // An empty stack means there is nowhere to return to, so the script ends;
                  // otherwise execution resumes at the popped line, e.g. popping 12 sets pc to 11
                  // and the increment below makes it 12.
                  if(stack.isEmpty()) {
                     script.running = false;
                     break;
                  }
                  script.markReturn();
                  gotoLine(script, ((Integer)stack.pop()).intValue());
                  break;
               case 64:                execNop(script); break;
               case 65:                execAssignValue(script); break;
               case 66:                script.resetLocals(); break;
               case 67:                GameCanvas.globals.remove(script.stringArg(0)); break;
               case 68:                game.startShake(script.intArg(0), script.intArg(1)); break;
               case 69:                execFlashScreenHex(script); break;
               case 71:                execConfig(script); break;
               default:                break;
            }
            lastOpcode = op;
            // Every opcode that does not return advances pc here, which is why gotoLine stores
            // line-1.
            script.pc++;
            // With repeat on, successive opcodes run in one update until a wait condition returns,
            // the script ends or repeat is turned off; each one adds a stack frame.
            if (script.repeat) {
              execute(script);
            }
            return;
         }
      }
   }

   /**
    * The two colors come as base-16 strings, e.g. "FF0000" parses to 16711680, while opcode 50
    * takes them as plain ints.
    */
   private void execFlashScreenHex(Script script) {
      int duration = script.intArg(0);
      String colorAHex = script.stringArg(0);
      int colorA = Integer.parseInt(colorAHex, 16);
      String colorBHex = script.stringArg(1);
      int colorB = Integer.parseInt(colorBHex, 16);
      game.startScreenFlash(duration, colorA, colorB);
   }

   private void execConfig(Script script) {
      int strLen = script.strArgs[script.pc].length;
      // The first int picks a sub-command; most sub-commands read their operands as strings and
      // parse them here.
      int configType = script.intArg(0);

      switch(configType){
         case 0:
            game.showImage(script.stringArg(0));
            break;
         case 1:
            game.showText(script.stringArg(0), script.stringArg(1), script.stringArg(2));
            break;
         case 2:
            game.startScriptedBattle(0, script.stringArg(0), script.stringArg(1));
            break;
         case 3:
            // Four string arguments are parsed to ints and passed as one array; a non-numeric
            // string throws NumberFormatException.
            int[] args = new int[4];
            for(int i=0; i<args.length; i++)
               args[i] = Integer.parseInt(script.stringArg(i));
            game.setViewport(args);
            break;
         case 4:
            // "1" gives flag true and tint 1, "0" gives flag false and tint 0, and any other
            // string gives flag false and tint 1.
            boolean flag = script.stringArg(0).equals("1");
            int tint = script.stringArg(0).equals("0")? 0 : 1;
            game.fade(flag, tint);
            break;
         case 5:
            int skillIndex = Integer.parseInt(script.stringArg(0));
            game.setSkillsUsable(skillIndex);
            break;
         case 6:
            int step = Integer.parseInt(script.stringArg(0));
            // Step 0 awards 1 experience; any other step awards ten times it, e.g. step 3 gives
            // 30.
            int experience = ((step == 0)? 1 : 10*step);
            game.addExperienceToHero(experience);
            break;
         case 7:
            int type = Integer.parseInt(script.stringArg(0));
            // Types 1 and 2 each test their own game flag: when it is set, gameState becomes 1511,
            // otherwise the dialog with the same number opens.
            switch(type){
               case 1:
                  if (game.bombDone)
                     game.gameState = 1511;
                  else
                     game.openDialog(1);
                  break;
               case 2:
                  if(game.fastText)
                     game.gameState = 1511;
                  else
                     game.openDialog(2);
                  break;
               default: break;
            }
            break;
            default: break;
      }
   }

   /**
    * Copies the stat chosen by the first int from the first hero into the named variable, which
    * getOrCreateVariable creates if needed.
    */
   private void execAssignValue(Script script) {
      int index = script.intArg(0);
      String name = script.stringArg(0);
      int value = GameCanvas.heroes[0].getStat(index);
      Variable var = ScriptOps.getOrCreateVariable(script, name);
      var.setValue(value);
   }

   private void execNop(Script script) {

   }

   private void execDiscard(Script script) {
      String var = script.stringArg(0);
   }

   private void execFlashScreen(Script script) {
      int duration = script.intArg(0);
      int colorA = script.intArg(1);
      int colorB = script.intArg(2);
      ScriptOps.flashScreen(game, duration, colorA, colorB);
   }

   private void execIgnoreArg(Script script) {
      int n = script.intArg(0);
   }

   private void execIgnoreTwo(Script script) {
      int map = script.intArg(0);
      int msg = script.intArg(1);
   }

   private void execIgnoreThree(Script script) {
      int offsetX = script.intArg(0);
      int offsetY = script.intArg(1);
      boolean visible = (script.intArg(2) != 0);
   }

   /**
    * Arguments are the image path, then offY, x, y, frame index and a wait flag; the flag sets the
    * interpreter-wide skipWait, so all scripts hold while script sprites exist.
    */
   private void execAddSprite(Script script) {
      String imagePath = script.stringArg(0);
      int offY = script.intArg(0);
      int x = script.intArg(1);
      int y = script.intArg(2);
      int effectIndex = script.intArg(3);
      skipWait = (script.intArg(4) != 0);

      Sprite effect = new Sprite(imagePath, offY);
      effect.setPosition(x, y);
      effect.setFrame(effectIndex, 0);
      GameCanvas.scriptSprites.addElement(effect);
   }

   /**
    * The first int is the shop kind and the remaining ints are the allowed types, e.g. ints [2, 5,
    * 7] open shop kind 2 with types {5, 7}.
    */
   private void execOpenShop(Script script) {
      int shopKind = script.intArg(0);
      int[] allowedTypes = new int[script.intArgs[script.pc].length - 1];
      for(int i=0; i<allowedTypes.length; i++)
         allowedTypes[i] = script.intArg(i+1);
      game.openShop(shopKind, allowedTypes);
   }

   private void execShowText(Script script) {
      String text = script.stringArg(0);
      game.showText(text, 0, 0, 0, true);
   }

   private void execLeaveParty(Script script) {
      int unitId = script.intArg(0);
      ScriptOps.leaveParty(game, unitId);
   }

   private void execJoinParty(Script script) {
      int unitId = script.intArg(0);
      ScriptOps.joinParty(game, unitId);
   }

   /**
    * Stores Utils.randomRange(min, max) into the named variable; a name that is not found becomes
    * a new global.
    */
   private void execSetVar(Script script) {
      String name = script.stringArg(0);
      int min = script.intArg(0);
      int max = script.intArg(1);
      Variable variable = ScriptOps.findVariable(script, name);
      if(variable == null){
         variable = new Variable(name, 0);
         GameCanvas.globals.put(name, variable);
      }
      int value = Utils.randomRange(min, max);
      variable.setValue(value);
   }

   private void execCompute(Script script) {
      // Every string argument of the current opcode is a token of the postfix expression.
      evaluateExpression(script, script.strArgs[script.pc]);
   }

   // Evaluates a postfix expression and stores the result through the setter named by the first token.
   private static void evaluateExpression(Script script, String[] tokens) {
      // Intermediate results are pushed back as decimal strings and parsed again by resolveValue.
      // Example: tokens "hp", "hp", "10", "+" with hp at 5 push "hp" and "10"; "+" pops 10 as a
      // and 5 as b, computes 15 and pushes "15", which is then passed to the setter for "hp".
      Stack operatorStack = new Stack();

      String firstToken = tokens[0];
      // The first token only names the target; the expression starts with the second token.
      IntCallback target = ScriptOps.findSetter(script, firstToken);
      for(int i=1; i<tokens.length; i++) {
         String token = tokens[i];
         int val = 0;
         if(isOperator(token)) {
            int a = resolveValue(script, (String)operatorStack.pop());
            int b = resolveValue(script, (String)operatorStack.pop());
            // The first pop is the right operand, so "x 10 -" computes x minus 10, not 10 minus x.
            val = applyOperator(b, a, token);
            operatorStack.push(new Integer(val).toString());
         }
         else operatorStack.push(token);
      }
      int value = resolveValue(script, (String)operatorStack.pop());
      target.apply(value);
   }

   // A token is a number literal, a variable name or an item name; anything else yields 0.
   private static int resolveValue(Script script, String token) {
      // Accepting a leading minus lets negative intermediate results such as "-3" parse as
      // numbers; a lone "-" never gets here because isOperator catches it first.
      if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
         return Integer.parseInt(token);
      }
      // Variables are checked before items, so a name used for both resolves to the variable.
      Variable var = ScriptOps.findVariable(script, token);
      if (var != null) {
         return var.getValue();
      }
      BaseItem item = ScriptOps.findItem(token);
      if (item != null) {
         return item.getLevel();
      }
      return 0;
   }

   /**
    * Any operator other than +, - and * falls through to integer division, which truncates toward
    * zero, e.g. 7/2 gives 3 and -7/2 gives -3; a zero right operand throws ArithmeticException.
    */
   private static int applyOperator(int left, int right, String operator) {
      if (operator.equals("+")) {
         return left + right;
      }
      if (operator.equals("-")) {
         return left - right;
      }
      if (operator.equals("*")) {
         return left * right;
      }
      return left / right;
   }

   private static boolean isOperator(String s) {
      return (s.equals("+") || s.equals("-") || s.equals("*") || s.equals("/"));
   }

   private void execAssign(Script script) {
      String name = script.stringArg(0);
      int value = script.intArg(0);
      // findVariable can return a local or a global and that variable is updated; only a name it
      // does not find becomes a new global.
      Variable var = ScriptOps.findVariable(script, name);
      if(var == null){
         Variable global = new Variable(name, value);
         GameCanvas.globals.put(name, global);
      }
      else
         var.setValue(value);
   }

   private void execDeclareLocal(Script script) {
      String name = script.stringArg(0);
      int value = script.intArg(0);
      // Only this script's locals are searched, so a local of the same name as a global hides it
      // rather than changing it.
      Variable var = script.findLocal(name);
      if(var == null){
         var = new Variable(name, value);
         script.localVars.addElement(var);
      }
      else
         var.setValue(value);
   }

   private void execActivate(Script script) {
      int missIndex = script.intArg(0);
      // An index that findMission does not resolve is ignored.
      DropEntry mission = ScriptOps.findMission(missIndex);
      if(mission != null)
         mission.activate();
   }

   private void execDeactivate(Script script) {
      int missIndex = script.intArg(0);
      // Opcode 47 completes the mission through complete(); a missing mission is ignored.
      DropEntry mission = ScriptOps.findMission(missIndex);
      if(mission != null)
         mission.complete();
   }

   private void execGoto(Script script) {
      int line = script.intArg(0);
      gotoLine(script, line);
   }

   private void gotoLine(Script script, int line) {
      // Stores line-1 because execute increments pc after the opcode, e.g. goto 5 sets pc to 4 and
      // the next dispatch runs index 5.
      script.pc = (line-1);
      System.out.println("ScInterPreter.GotoLine()" + (script.pc+ 1));
   }

   /**
    * The name is tried as a variable, then as an item level, then as a mission state; the jump
    * happens when the found value is at most the argument, e.g. x=3 against 5 jumps, and when the
    * name matches none of these it jumps anyway.
    */
   private void execJumpIfLessEq(Script script) {
      String name = script.stringArg(0);
      int value = script.intArg(0);
      int lineNumber = script.intArg(1);
      Variable var = ScriptOps.findVariable(script, name);
      if (var != null) {
         if (var.getValue() <= value)
            gotoLine(script, lineNumber);
         return;
      }
      else{ //item name
         BaseItem item = ScriptOps.findItem(name);
         if (item != null) {
            if (item.getLevel() <= value)
               gotoLine(script, lineNumber);
            return;
         }
         else{ //mission name
            DropEntry mission = ScriptOps.findMissionByName(name);
            if (mission != null) {
               if (mission.state <= value)
                  gotoLine(script, lineNumber);
               return;
            }
            else gotoLine(script, lineNumber);
         }
      }
   }

   /**
    * Uses the same variable, item, mission lookup order; it jumps when the found value differs
    * from the argument, or when nothing matches the name.
    */
   private void execJumpIfNotEqual(Script script) {
      String name = script.stringArg(0);
      int value = script.intArg(0);
      int lineNumber = script.intArg(1);
      Variable var = ScriptOps.findVariable(script, name);
      if (var != null) {
         if(var.getValue() != value)
            gotoLine(script, lineNumber);
         return;
      }
      else{
         BaseItem item = ScriptOps.findItem(name);
         if (item != null) {
            if(item.getLevel() != value)
            gotoLine(script, lineNumber);
            return;
         }
         else{
            DropEntry mission = ScriptOps.findMissionByName(name);
            if (mission != null) {
               if (mission.state != value)
                  gotoLine(script, lineNumber);
               return;
            }
            else gotoLine(script, lineNumber);
         }
      }
   }

   /**
    * Jumps when the found value is at least targetValue, e.g. item level 4 against 4 jumps; an
    * unmatched name also jumps.
    */
   private void execJumpIfGreaterEq(Script script) {
      String name = script.stringArg(0);
      int targetValue = script.intArg(0);
      int lineNumber = script.intArg(1);

      Variable var = ScriptOps.findVariable(script, name);
      if (var != null) {
         if (var.getValue() >= targetValue)
            gotoLine(script, lineNumber);
         return;
      }
      else{
         BaseItem item = ScriptOps.findItem(name);
         if (item != null) {
            if (item.getLevel() >= targetValue)
               gotoLine(script, lineNumber);
            return;
         }
         else{
            DropEntry mission = ScriptOps.findMissionByName(name);
            if (mission != null) {
               if (mission.state >= targetValue)
                  gotoLine(script, lineNumber);
               return;
            }
            else gotoLine(script, lineNumber);
         }
      }
   }

   private void execSetTile(Script script) {
      // Reads column, row and tile id straight from the current opcode's int arguments.
      int col = script.intArgs[script.pc][0];
      int row = script.intArgs[script.pc][1];
      int tile = script.intArgs[script.pc][2];
      ScriptOps.setTile(GameCanvas.currentMap, col, row, tile);
   }

   /**
    * Int arguments are type, x, y, sprite id, layer, friendly flag, reward index and drop flag;
    * the only string argument is the name.
    */
   private void execCreateUnit(Effect currentTarget, Script script){
      int type = script.intArg(0);
      int mapX = script.intArg(1);
      int mapY = script.intArg(2);
      int spriteId = script.intArg(3);
      int layer = script.intArg(4);
      // If either coordinate is -1 both are drawn at random inside the top-left quarter, e.g. with
      // 40 columns x falls in 0 to 19, and drawing repeats until currentMap.isFree accepts the
      // cell.
      if(mapX == -1 || mapY == -1) {
         mapX = (Utils.nextNonNegative() % (GameMap.columns >> 1));
         mapY = (Utils.nextNonNegative() % (GameMap.rows >> 1));
         // pick random cells until a free one is found
         while (!GameCanvas.currentMap.isFree(mapX, mapY)) {
            mapX = (Utils.nextNonNegative() % (GameMap.columns >> 1));
            mapY = (Utils.nextNonNegative() % (GameMap.rows >> 1));
         }
      }
      String name = script.stringArg(0);
      boolean friendly = (script.intArg(5) != 0);
      int rewardIndex = script.intArg(6);
      boolean drop = (script.intArg(7) != 0);
      ScriptOps.spawnEntity(GameCanvas.currentMap, mapX, mapY, spriteId, layer, type, friendly, name, rewardIndex, drop);
   }

   private void execWait(Script script) {

   }

   private void execLoadMap(Script script) {
      String mapName = script.stringArg(0);
      int spawnX = script.intArg(0);
      int spawnY = script.intArg(1);
      // The map is looked up by name with ".map" appended, and the spawn point is passed to the
      // transition along with -1.
      int mapId = GameCanvas.currentMap.mapIndex(mapName + ".map");
      game.setTransition(mapId, spawnX, spawnY, -1);
      // The script removes itself; execute still increments its pc afterwards, but the script is
      // no longer in the list.
      removeScript(script);
   }

   private void execWalkTo(Script script) {
      // Only records the sprite's destination; no position is changed here.
      currentTarget = GameCanvas.findSpriteById(script.intArg(0));
      currentTarget.destX = script.intArg(1);
      currentTarget.destY = script.intArg(2);
   }

   /**
    * The deadline is stored only if the script already has a timer object; without one this opcode
    * does nothing.
    */
   private void execSetTimeout(Script script) {
      int durationMs = script.intArg(0);
      long deadline = System.currentTimeMillis() + durationMs;
      if(script.timer != null){
         script.timer.active = true;
         script.timer.deadline = deadline;
      }
   }

   private void execPrintMission(Script script) {
      int missIndex = script.intArg(0);
      DropEntry mission = ScriptOps.findMission(missIndex);
      // An unknown mission index does nothing; otherwise the mission is logged and activated only
      // if its state is 0.
      if(mission == null)
         return;
      System.out.println("mission id = " + missIndex);
      System.out.println("mission state = "+mission.state);
      if(mission.state == 0){
         mission.activate();
         System.out.println("\u63a5\u53d7\u540emission state = " + mission.state);
      }
   }

   private void execSetMotion(Script script) {
      currentTarget = GameCanvas.findSpriteById(script.intArg(0));
      // Values 8 and above are used directly as a frame number; values 0 to 3 pick a speed from
      // speedTable and reset the frame, e.g. 1 gives speed 1, and 9 gives frame 9.
      if(script.intArg(1) >= 8)
         currentTarget.frame = script.intArg(1);
      else {
         currentTarget.speed = speedTable[script.intArg(1)];
         currentTarget.frame = 0;
      }
   }

   private void execSetState(Script script) {
      // Writes the second int into the looked-up sprite's state field.
      currentTarget = GameCanvas.findSpriteById(script.intArg(0));
      currentTarget.state = script.intArg(1);
   }

   private void execMoveTo(Script script){
      currentTarget = GameCanvas.findSpriteById(script.intArg(0));
      // Adds half a tile to each pixel coordinate, e.g. with a 16-pixel tile, x 32 becomes 40.
      int x = script.intArg(1) + GameMap.tileWidth/2;
      int y = script.intArg(2) + GameMap.tileHeight/2;
      currentTarget.setPosition(x, y);
      // The sprite with id 0 is cast to Hero2 and passed to the map's spawnHero after being moved.
      if(currentTarget.id == 0){
         Hero2 hero = (Hero2)currentTarget;
         GameCanvas.currentMap.spawnHero(hero);
      }
   }

   private void execNoop(Script script) {

   }

   private void execShowMessage(Script script) {
      String msg = script.stringArg(0);
      // Speaker index and portrait position are stored on the game before showMessage is called.
      game.speakerIndex = script.intArg(0);
      game.portraitPosition = script.intArg(1);
      game.showMessage(msg);
   }

   private void execCallFunction(Script script) {
      String name = script.stringArg(0);
      // The first string names the function and the remaining strings are its arguments; the
      // shared stack is passed so the call can push or pop values.
      String[] args = new String[script.strArgs[script.pc].length - 1];
      for(int i=0; i<args.length; i++)
         args[i] = script.stringArg(i+1);
      ScriptOps.callFunction(script, name, args, stack);
   }

   private void execEnable(Script script) {
      currentTarget = GameCanvas.findSpriteById(script.intArg(0));
      // Integer division by 16 turns the coordinates into cell indices, e.g. 40 becomes 2; the
      // sprite is placed there and then made active.
      int x = script.intArg(1)/16;
      int y = script.intArg(2)/16;
      ScriptOps.placeEffect(currentTarget, x, y);
      currentTarget.active = true;
   }

   private void execDisable(Script script) {
      currentTarget = GameCanvas.findSpriteById(script.intArg(0));
      // Places the sprite at the cell the same way as execEnable, then sets active to false.
      int x = script.intArg(1)/16;
      int y = script.intArg(2)/16;
      ScriptOps.placeEffect(currentTarget, x, y);
      currentTarget.active = false;
   }

}
