package [###package name###];

[###import statements###]

public class [###class name###] extends StreamLineWrite {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
        this.numOutputs = [###number of outputs###];
    }
}
