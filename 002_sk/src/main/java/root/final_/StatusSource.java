/*
 * Single-method source whose get returns a do_ or throws EKasaException.
 */
package root.final_;

import sk.renbelix.ekasask.EKasaException;

public interface StatusSource
{

	public abstract do_ get()
		throws EKasaException;
}
