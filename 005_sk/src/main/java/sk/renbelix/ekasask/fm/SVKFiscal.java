/*
 * Slovak fiscal arithmetic on BigDecimal. It splits one VAT rate's turnover into base and VAT from
 * a gross or a net total, spreads an added amount over the fiscal memory's VAT-rate turnovers in
 * proportion to their totals, and rounds amounts to a minimum currency unit.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.data.FiscalRounding;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.interfaces.FiscalLocalize;

/**
 * Specificky slovensky metody pre pracu s fiskalnymi zalezitostiami
 */
public class SVKFiscal implements FiscalLocalize
{
	@Override
	public void getMaloobchod(Turnover obrat) throws FmStoreToDbException
	{
		// The total is gross: base = total / (rate/_100 + _1), VAT is that base times rate/_100
		// rounded to cents, and the stored base is total minus VAT, so the two always add up to
		// the total.
		BigDecimal o = obrat.getLocalTotal();
		BigDecimal vat = new BigDecimal(obrat.getVat().intValue());

		BigDecimal nzd = o.divide( vat.divide(_100, 20, BigDecimal.ROUND_HALF_UP).add(_1), 20, BigDecimal.ROUND_HALF_UP);
		BigDecimal ndph = nzd.multiply( vat.divide(_100, 20, BigDecimal.ROUND_HALF_UP) );
		ndph = ndph.setScale(2, BigDecimal.ROUND_HALF_UP);
		obrat.setLocalVat(ndph);
		obrat.setLocalBase(o.subtract(ndph));
	}
	
	@Override
	public void getVelkoobchod(Turnover zdan) throws FmStoreToDbException
	{
		// The total is net: gross = total × (rate/_100 + _1) rounded to cents replaces it, and VAT
		// is gross minus gross divided back by that factor at gross's scale of 2.
		BigDecimal zd = zdan.getLocalTotal();
		BigDecimal vat = new BigDecimal(zdan.getVat().intValue());
		
		BigDecimal o = zd.multiply( vat.divide(_100, 20, BigDecimal.ROUND_HALF_UP).add(_1) );
		o = o.setScale(2, BigDecimal.ROUND_HALF_UP);
		zdan.setLocalTotal(o);
		zdan.setLocalBase(zd);

		BigDecimal dan = o.divide( vat.divide(_100, 20, BigDecimal.ROUND_HALF_UP).add(_1), BigDecimal.ROUND_HALF_UP);
		dan = dan.negate();
		dan = dan.add(o);
		dan = dan.setScale(2, BigDecimal.ROUND_HALF_UP);
		zdan.setLocalVat(dan);
	}
	

	/**
	 * @param hodn nesmie byt zaporna hodnota, kedze to metoda nestrezni!
	 */
	@Override
	public void divideRevenues(FmFiscalMemory fm, BigDecimal hodn) throws FmStoreToDbException
	{		
		BigDecimal REALM = new BigDecimal("0");
		ArrayList<Character> nonZeroVats = new ArrayList<Character>();
		ArrayList<Character> zeroVats = new ArrayList<Character>();
		for( Map.Entry<Character,Turnover> obrat : fm.getVats().entrySet())
		{
			if (obrat.getValue().getVat() != null && obrat.getValue().getVat().intValue() != 0
					&& obrat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0)
			{
				nonZeroVats.add(obrat.getKey());
			}
			else if (obrat.getValue().getVat() != null && obrat.getValue().getVat().intValue() == 0
					&& obrat.getValue().getLocalTotal().compareTo(BigDecimal.ZERO) != 0)
			{
				zeroVats.add(obrat.getKey());
			}
		}

		for( Map.Entry<Character,Turnover> obrat : fm.getVats().entrySet())
			REALM = REALM.add(obrat.getValue().getLocalTotal());
		
		//zisti ocakavanu celkovu sumu po pripocitani hodnoty
		BigDecimal estimatedSUBTOTAL = REALM.add(hodn);
		
		//prejdi zadane obraty a pomerne ich navys
		for( Map.Entry<Character,Turnover> obrat : fm.getVats().entrySet())
		{
			if (nonZeroVats.size() > 0 && nonZeroVats.contains(obrat.getKey()))
			{
				BigDecimal obr = obrat.getValue().getLocalTotal();
				// Share = hodn/REALM × own total, rounded to cents; totals 60.00 and 40.00 with
				// hodn 1.00 give REALM 100 and shares 0.60 and 0.40.
				BigDecimal VAHA = hodn.divide(REALM, 20, BigDecimal.ROUND_HALF_UP).multiply(obr);
				VAHA = VAHA.setScale(2, BigDecimal.ROUND_HALF_UP);
				obrat.getValue().setLocalTotal(obr.add(VAHA));
			}
			else if (zeroVats.size() > 0 && zeroVats.contains(obrat.getKey()))
			{
				BigDecimal obr = obrat.getValue().getLocalTotal();
				BigDecimal VAHA = hodn.divide(REALM, 20, BigDecimal.ROUND_HALF_UP).multiply(obr);
				VAHA = VAHA.setScale(2, BigDecimal.ROUND_HALF_UP);
				obrat.getValue().setLocalTotal(obr.add(VAHA));
			}
		}
		
		//zisti konecnu sumu a ak nematch, ponechaj to naposledy aktualizovanej sadzbe
		BigDecimal realSUBTOTAL = new BigDecimal("0");
		for( Map.Entry<Character,Turnover> obrat : fm.getVats().entrySet())
			realSUBTOTAL = realSUBTOTAL.add(obrat.getValue().getLocalTotal());
		// Rounding can leave a remainder: three totals of 1.00 plus hodn 1.00 each gain 0.33, so
		// 3.99 against 4.00 expected gives REST 0.01.
		BigDecimal REST = estimatedSUBTOTAL.subtract(realSUBTOTAL);
		switch (REST.compareTo(BigDecimal.ZERO))
		{
		case (-1):
		case (1):
			// REST goes to the last key added to nonZeroVats, else zeroVats, in fm.getVats()
			// iteration order; 'A' is used only when both lists are empty.
			char lastKey = 'A';
			if (nonZeroVats.size() != 0)
				lastKey = nonZeroVats.get(nonZeroVats.size()-1);
			else if (zeroVats.size() != 0)
				lastKey = zeroVats.get(zeroVats.size()-1);

			BigDecimal obrt = fm.getVat(lastKey).getLocalTotal();
			obrt = obrt.add( REST );
			fm.getVat(lastKey).setLocalTotal(obrt);
			
			break;
		default:
		case (0):
			break;
		}
	}

	@Override
	public FiscalRounding adaptRevenueToMinCurrency(BigDecimal bdCC, BigDecimal bdMC)
	{
		// Example: 10.37 with unit 0.05 gives VAHA 0.03, result 207.40, realCC 10.35 and fragment
		// 0.02, below VAHA, so the turnover becomes 10.35 with fragment -0.02.
		FiscalRounding answer = new FiscalRounding();
		BigDecimal VAHA = bdMC.divide(new BigDecimal("2"), 2, BigDecimal.ROUND_HALF_UP);
		BigDecimal result = bdCC.divide(bdMC, 2, BigDecimal.ROUND_HALF_UP);
		BigDecimal realCC = bdMC.multiply(new BigDecimal(result.toBigInteger()));
		BigDecimal fragment = bdCC.subtract( realCC );

		if (fragment.compareTo( bdMC ) != 1)
		{
			switch(fragment.compareTo( VAHA ))
			{
			case (-1):
				// A nonzero amount below one unit rounds up, not to zero: 0.02 becomes 0.05 with
				// fragment 0.03.
				if (bdCC.compareTo(bdMC) == -1 && bdCC.compareTo(BigDecimal.ZERO) != 0)
				{
					answer.roundedObrat = realCC.add(bdMC);
					answer.roundedFragment = bdMC.subtract(fragment);
				}
				else
				{
					answer.roundedObrat = realCC;
					answer.roundedFragment = fragment.negate();
				}
				break;
			// At or above VAHA the amount rounds up: 10.38 gives fragment 0.03 and becomes 10.40
			// with fragment 0.02.
			case (1):
			case (0):
			default:
				answer.roundedObrat = realCC.add(bdMC);
				answer.roundedFragment = bdMC.subtract(fragment);
				break;
			}
		}
		else
		{
			// A fragment above one unit is rounded recursively and its rounding difference added
			// to realCC; the fragment reported is then zero.
			FiscalRounding returnVal = adaptRevenueToMinCurrency( fragment, bdMC);
			
			answer.roundedObrat = realCC.add( returnVal.roundedFragment );
			answer.roundedFragment = BigDecimal.ZERO;
		}
		return answer;
	}
	
	@Override
	public boolean needToAdaptRevenue(String cenaCelkom, final String ponuknutaSuma)
	{
		// True only when the offered sum exceeds the total, e.g. total 10.00 against 10.05; an
		// equal or smaller offer gives false.
		BigDecimal CLK = new BigDecimal(cenaCelkom);
		BigDecimal PSUM = new BigDecimal(ponuknutaSuma);
		switch (CLK.subtract(PSUM).compareTo(BigDecimal.ZERO) )
		{
		case 1:
			return false;
		case 0:
			return false;
		case -1:
			return true;
		}	
		
		return false;
	}
	
}
