/*
 * Per-part filter state: passing, still counting bytes, or rejected.
 */
package brabevio.engine;

enum FilterActionStatus
{
	NoAction, Checking, Filtered;
}
