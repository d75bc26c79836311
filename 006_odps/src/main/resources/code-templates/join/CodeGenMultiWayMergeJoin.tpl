package [###package name###];

[###import statements###]

public class [###class name###] extends MultiWayMergeJoin {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }
}
