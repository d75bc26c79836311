package [###package name###];

[###import statements###]

public class [###class name###] {
  private static Logger logger = ConsoleLogger.createLogger();

  private Map<String, Object> settings;

  private Pot.ExecutionPlan pot;

  [###operation declarations###]

  public [###class name###](Pot.ExecutionPlan pot, Map<String, Object> settings) {
    this.pot = pot;
    this.settings = settings;
  }

  public int buildOperations() {
    [###build operation code###]
  }

  public int setupLocalRunData() {
    [###setup local run code###]
  }

  public int processAllOperations() {
    [###process all operations code###]
  }

  /**
   * args: the plan file and the settings file (JSON) the runner wrote.
   */
  public static void main(String[] args) throws IOException {
    Pot.ExecutionPlan pot = Pot.ExecutionPlan.parseFrom(Files.readAllBytes(Paths.get(args[0])));
    Map<String, Object> settings = new Gson().fromJson(
        new String(Files.readAllBytes(Paths.get(args[1]))), HashMap.class);
    [###class name###] driver = new [###class name###](pot, settings);
    driver.buildOperations();
    driver.setupLocalRunData();
    driver.processAllOperations();
  }
}
