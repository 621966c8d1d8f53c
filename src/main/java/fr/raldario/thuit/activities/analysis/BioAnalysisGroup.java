package fr.raldario.thuit.activities.analysis;

import fr.raldario.core.beans.BiologyAnalysisBeans;

import java.util.ArrayList;
import java.util.List;

/**
 * Convient pour regrouper les {@link BiologyAnalysisBeans} selon leur nature.
 *
 */
public class BioAnalysisGroup {

    /**
     * Liste des examens.
     */
    private List<BiologyAnalysisBeans> mAnalysis;
    /**
     * Nature du groupe.
     */
    private final String mNature;

    /**
     * Constructeur.
     *
     * @param nature Nature du groupe
     */
    public BioAnalysisGroup(String nature) {
        // The nature may be null; equals treats two null natures as equal.
        this.mNature = nature;
    }

    /**
     * Retourne la liste des examens, créée si besoin.
     *
     * @return Les examens du groupe
     */
    public List<BiologyAnalysisBeans> getAnalysis() {
        // The list is created lazily, so this never returns null, even after setAnalysis(null).
        if (mAnalysis == null) {
            mAnalysis = new ArrayList<>();
        }
        return mAnalysis;
    }

    /**
     * Définition des examens pour la nature.
     *
     * @param analysis La liste des examens d'une nature
     */
    public void setAnalysis(List<BiologyAnalysisBeans> analysis) {
        this.mAnalysis = analysis;
    }

    public String getNature() {
        return mNature;
    }

    /**
     * Two groups are equal when their natures match, two null natures included; the analysis lists
     * are not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof BioAnalysisGroup)) return false;

        BioAnalysisGroup that = (BioAnalysisGroup) object;

        return (mNature != null) ? mNature.equals(that.mNature) : that.mNature == null;

    }

    @Override
    public int hashCode() {
        return mNature != null ? mNature.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BioAnalysisGroup{" +
                "mAnalysis=" + mAnalysis +
                ", mNature=" + mNature +
                '}';
    }
}
