package [###package name###];

[###import statements###]

public class [###class name###] extends StreamLineRead {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    public void setupLocalRunData() {
        super.setupLocalRunData();
        this.numInputs = [###number of inputs###];
    }
}
