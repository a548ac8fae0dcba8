package at.anext.xtouch;

/**
 * Maps each device kind to the type identifier string used by NXI. The string decides the mapping:
 * Blinds carries the Shutter identifier and RollerShutter the Blind one. SipNodeHandler and
 * ErrorHandler share "an.sip", so searching the constants for that string matches both.
 */
public enum ID {
  PowerOutlet("v8tech.actuators.PowerOutlet"),
  PowerOutletGroup("v8tech.groups.actuators.PowerOutlet"),
  DigitalSensor("v8tech.sensors.digital"),
  AnalogueSensor("v8tech.sensors.analogue"),
  DigitalActuator("v8tech.actuators.Digital"),
  DimLight("v8tech.actuators.lights.DimLight"),
  DimLightGroup("v8tech.groups.DimLightGroup"),
  Light("v8tech.actuators.lights.Light"),
  LightGroup("v8tech.groups.LightGroup"),
  Blinds("v8tech.actuators.motorized.Shutter"),
  RollerShutter("v8tech.actuators.motorized.Blind"),
  SunBlind("v8tech.actuators.motorized.SunBlind"),
  Curtain("v8tech.actuators.motorized.Curtain"),
  Screen("v8tech.actuators.motorized.Screen"),
  Sequence("v8tech.sequences.SimpleSequence"),
  ImpulseSequence("v8tech.sequences.ImpulseSequence"),
  Hsv2Rgb("v8tech.nodes.hsv2rgb"),
  TempSensor("v8tech.sensors.tempsensor"),
  HeatingLogic("v8tech.logics.ContinuousHeatingLogic"),
  ConituousHeatingLogic("v8tech.heatinglogic"),
  MessagePot("v8tech.messagepot"),
  MessageNode("v8tech.messagenode"),
  Camera("v8tech.camera"),
  Media("an.media"),
  Scheduler("v8tech.schedule.AdvancedScheduler"),
  LaunchAndroidApp("an.launchandroidapp"),
  Page("v8tech.oldxml.Page"),
  WebPage("an.nxiwebpage"),
  Structure("v8tech.structure"),
  VirtualSwitch("v8tech.virtualswitch"),
  Player("an.sonosupnp"),
  Repeater("v8tech.repeaternode"),
  BlindsGroup("v8tech.groups.ShutterGroup"),
  RollerShutterGroup("v8tech.groups.BlindGroup"),
  CurtainGroup("v8tech.groups.CurtainGroup"),
  SunBlindGroup("v8tech.groups.SunBlindGroup"),
  Window("v8tech.actuators.motorized.Window"),
  WindowGroup("v8tech.groups.WindowGroup"),
  Xtouch("an.xtouch"),
  CodeLockHandler("an.codelock"),
  AnalogueActuatorHandler("v8tech.actuators.Analogue"),
  SipNodeHandler("an.sip"),
  DoorOpenerHandler("an.dooropener"),
  WeatherstationHandler("v8tech.weatherstation"),
  ErrorHandler("an.sip");

  /**
   * Public and non-final, so it can be read directly as the identifier string.
   */
  public String id;

  ID(String id){
    this.id = id;
  }

  /**
   * This overload compares the identifier with a plain string; it does not override Object.equals,
   * so comparing two ID constants still checks identity. For example
   * PowerOutlet.equals("v8tech.actuators.PowerOutlet") is true.
   */
  public boolean equals(String string) {
    return id.equals(string);
  }
}
