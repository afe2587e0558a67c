/**
 * The game's data object, handed to GameCanvas by GameConfig. GameCanvas.init stores it and
 * nothing reads it, so it has no members.
 */
public class GameData {
}
