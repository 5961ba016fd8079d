package brarerix.dextuploadnj.parser;

/**
 * Filters reset this per item in setFileChannel. Once Filtered, it stays so until the next item.
 */
enum FilterActionStatus {
    NoAction, // not yet or no action.
    Checking, // now checking before file writing.
    Filtered, // it already failed to pass checking.
}
