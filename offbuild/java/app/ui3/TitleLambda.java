/*
 * Draws one string through one of four ComposeScreens functions chosen by kind: 0 gives a section
 * title, 1 a bullet item, 2 a caption, and any other kind a QR code image made from the text.
 */
package app.ui3;

public final class TitleLambda implements h5.Function2 {
    public TitleLambda(String text, int i, int kind) {
        this.kind = kind;
        this.text = text;
    }

    public final int kind;
    public final String text;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0:
                R.q_2 composer = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed = R.e_2.T(7);
                ComposeScreens.SectionTitle(this.text, composer, changed);
                break;
            case 1:
                R.q_2 composer2 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed2 = R.e_2.T(7);
                ComposeScreens.BulletItem(this.text, composer2, changed2);
                break;
            case 2:
                R.q_2 composer3 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed3 = R.e_2.T(7);
                ComposeScreens.CaptionText(this.text, composer3, changed3);
                break;
            default:
                R.q_2 composer4 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                // The QR branch uses R.e_2.T(1) while the three text branches use R.e_2.T(7), and
                // every branch unboxes the incoming change value and then ignores it.
                int changed4 = R.e_2.T(1);
                ComposeScreens.QrCodeImage(this.text, composer4, changed4);
                break;
        }
        return U4.Unit.INSTANCE;
    }
}
