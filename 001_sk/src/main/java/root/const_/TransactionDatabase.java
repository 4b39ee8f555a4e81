package root.const_;

public final class TransactionDatabase {
    public static final class CorrectionInfo {
    }
}
